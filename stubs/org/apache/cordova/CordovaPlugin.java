// Stand-in for the Cordova 3.x API the app uses; not the real library.
package org.apache.cordova;

/**
 * A plug-in that waits for an activity result. The app only keeps references to it.
 */
public class CordovaPlugin {
}
