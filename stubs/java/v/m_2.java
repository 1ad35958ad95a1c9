// Stand-in for the HTTP request library's queue factory.
package v;

import b0.g_2;

public class m_2 {

    /**
     * A new queue with n worker threads.
     */
    public static g_2 a(int n) {
        return new g_2(n);
    }
}
