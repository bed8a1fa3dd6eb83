/* Stand-in for the Facebook SDK (not served by any registry): the methods a Graph request to the
 * in-memory Graph stand-in can use. */
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
