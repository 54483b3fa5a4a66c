// Stand-in for the Facebook SDK's GraphResponse (a sign-in service that can't be had here): the
// app only receives it; the answer itself goes to the callback as JSON.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
