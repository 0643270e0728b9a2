/*
 * Version constants; VERSION tags user-agent headers and answers the page's version() call.
 */
package ai.bravovio.prime;

final class BuildInfo {
    static final String VERSION = "1.3.0";
    static final int CODE = 10300;
    static final boolean DEBUG = false;
}
