/*
 * Stand-in for what the phone itself gives the app, registered for every Robolectric run
 * (robolectric.properties names it as the Application): the Android keystore provider, and,
 * when the property casse.webservices.port names a running WebServices stand-in, the routing of
 * the public lyrics and cover services to it.
 */
package it.calvifen.stubs;

import android.app.Application;

import java.security.Security;

public class HostApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
        String web = System.getProperty(WebServices.PORT_PROPERTY);
        if (web != null) WebServices.route(Integer.parseInt(web));
    }
}
