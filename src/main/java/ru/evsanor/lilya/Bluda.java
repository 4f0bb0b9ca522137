/*
 * Displays MainActivity.myrecept as HTML in the mbludo view when the activity is created.
 */
package ru.evsanor.lilya;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Bluda extends AppCompatActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluda);

        TextView mResultTextView = findViewById(R.id.mbludo);

        // Html.fromHtml drops plain newlines, so they become <br>; this rewrites the shared static
        // itself.
        MainActivity.myrecept = MainActivity.myrecept.replace("\n", "<br>");

        mResultTextView.setText(Html.fromHtml(MainActivity.myrecept));
    }
}
