// Stand-in for the AirBop push SDK's base Application (com.airbop): a plain Application, no push registration.
package net.mivorio.dev710560.app826327;

import android.app.Application;

public class AirBopApplication extends Application {
}
