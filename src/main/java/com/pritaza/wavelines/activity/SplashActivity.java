/*
 * Opens the gallery at once and finishes itself, so Back from the gallery does not return here.
 */
package com.pritaza.wavelines.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		startActivity(new Intent(this, GalleryActivity.class));
		finish();
	}
}
