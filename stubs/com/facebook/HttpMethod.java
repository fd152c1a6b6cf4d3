// Stand-in for the Facebook SDK's HttpMethod (stubs/): the methods GraphRequest answers.
package com.facebook;

public enum HttpMethod {
    GET,
    POST
}
