// Stand-in for the Facebook SDK's GraphResponse (the type handed to a Graph callback).
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
