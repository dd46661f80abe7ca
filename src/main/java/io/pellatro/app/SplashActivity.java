/*
 * Opens MapActivity right away and finishes itself, so Back from the map does not return to this
 * screen.
 */
package io.pellatro.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
        finish();
    }
}
