/* Stand-in for Amazon GameCircle (not served by any registry): the error a failed Whispersync
 * synchronization reports. */
package com.amazon.ags.api;

public enum ErrorCode {
}
