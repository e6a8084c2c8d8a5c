/*
 * Base activity that fills every window background with one fixed color and builds its context
 * from a configuration copy whose font scale is forced to 1, so subclasses lay out text at one
 * size regardless of the system setting.
 */
package activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cylerex.master.R;

import org.jetbrains.annotations.Nullable;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.background_base);
    }

    @Override
    public void attachBaseContext(@Nullable Context context) {
        // Pin the font scale so system font size does not affect layouts.
        Configuration configuration;
        Resources resources;
        if (context == null || (resources = context.getResources()) == null) {
            configuration = null;
        } else {
            // Copying leaves the resources' own configuration untouched; only the copy is handed
            // to createConfigurationContext.
            configuration = new Configuration(resources.getConfiguration());
        }
        if (configuration != null) {
            configuration.fontScale = 1.0F;
            context = context.createConfigurationContext(configuration);
        }
        // With a null context or null resources, the incoming context passes through unchanged.
        super.attachBaseContext(context);
    }
}
