package net.mivorio.dev710560.app826327;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MivorioAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        //Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A missing toolbar is only logged; setup of the remaining views still runs.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        //Support action bar
        final ActionBar supportActionBar = getActionBar();
        // Configures the bar to show the title and an up arrow, with the title formatted from the
        // app name.
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setHomeButtonEnabled(false);
            supportActionBar.setDisplayShowCustomEnabled(false);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        //Set text for app version
        final TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            final String version = AppUtils.getVersionName(this);
            // The version name is inserted into the string resource and then parsed as HTML, so
            // markup in the resource is rendered instead of shown as tags.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, version)));
        }

        //Set text for app developer
        final TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // LinkMovementMethod makes the anchor in the HTML text respond to taps; without it the
            // link would be styled but not clickable.
            appDeveloper.setMovementMethod(LinkMovementMethod.getInstance());
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b><a href=\"https://developer.example/profiles/sampledev\">sampledev</a></b>")));
            // Forced visible here, whatever visibility the layout gives it.
            appDeveloper.setVisibility(View.VISIBLE);
        }

        //Set text for build version
        final TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            // The build label is a fixed literal passed into the format string, not read from the
            // package info.
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        //Set text for copyright date
        final TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        //Hide analytics notice
        final View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        //On click listener for opening Mivorio.com
        final View.OnClickListener aboutClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no activity can handle the browser intent, a short toast is shown instead of
                // letting ActivityNotFoundException crash the screen.
                try {
                    IntentUtils.openInBrowser(view.getContext(), "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app");
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(view.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            }
        };

        //Show separator for Mivorio blurb
        final View aboutSep = findViewById(R.id.about_separator);
        if (aboutSep != null) {
            aboutSep.setVisibility(View.VISIBLE);
        }

        //Show Mivorio link in text
        final TextView aboutMivorio = (TextView) findViewById(R.id.about_mivorio);
        if (aboutMivorio != null) {
            aboutMivorio.setMovementMethod(LinkMovementMethod.getInstance());
            aboutMivorio.setText(Html.fromHtml(getString(R.string.about_dialog_mivorio_blurb, "<b><a href=\"https://developer.example/profiles/sampledev\">Mivorio</a></b>")));
        }

        //Set on click listener for Mivorio logo
        final View mivorioLogo = findViewById(R.id.mivorio_logo);
        if (mivorioLogo != null) {
            // The logo and the banner share this same listener, so both open the same page.
            mivorioLogo.setOnClickListener(aboutClickListener);
        }

        //Set on click listener for Mivorio banner
        final View mivorioBanner = findViewById(R.id.mivorio_banner);
        if (mivorioBanner != null) {
            mivorioBanner.setOnClickListener(aboutClickListener);
        }

        //Hide custom text
        final TextView about = (TextView) findViewById(R.id.custom_text);
        if (about != null) {
            about.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes this activity; the call still falls through to super, and super's
        // result is what gets returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final String stat = "About " + getString(R.string.app_name);
    }
}
