/*
 * Reply envelope; handlers take status "success" as success and otherwise report message.
 */
package response;

import java.io.Serializable;

public class ApiResponse<T> implements Serializable {
    public String status;
    public long serverTime;
    public String serverVersion;
    public int messageCode;
    public String message;
    public T data;
}
