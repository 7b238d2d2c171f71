/*
 * Acts only as a launcher: on creation it starts ControlService and finishes at once, so the
 * activity never stays on screen.
 */
package com.hm.floatmenu;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.hm.floatmenu.floatmenu.ControlService;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attemptToHMControlService();
        finish();
    }

    private void attemptToHMControlService() {
        Intent intent = new Intent(this, ControlService.class);
        startService(intent);
    }
}
