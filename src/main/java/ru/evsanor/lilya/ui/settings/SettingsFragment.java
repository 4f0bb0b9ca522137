/*
 * Settings screen that hides the activity's controls and fills three body fields, a sensitivity
 * field and a checkbox from the activity's private preferences. One button saves the three body
 * fields, as text to those preferences and as ints to the default shared preferences. Another
 * saves the sensitivity text and restarts the lfitnes service. The checkbox starts or stops that
 * service. Whether the service should run is kept in two places, the IFOK preference and
 * MainActivity.myifok, as "true" or "false" strings. Both onCreateView and onResume reload IFOK
 * and set the checkbox from it.
 */
package ru.evsanor.lilya.ui.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.evsanor.lilya.MainActivity;
import ru.evsanor.lilya.R;
import ru.evsanor.lilya.lfitnes;

public class SettingsFragment extends Fragment {

    private SettingsViewModel settingsViewModel;
    public SharedPreferences prefs;
    /**
     * Keys into the activity preference file. IFOK holds "true" or "false", and CHUV holds the
     * sensitivity field's raw text.
     */
    final String IFOK = "IFOK";
    final String CHUV = "CHUV";
    CheckBox starCheckBox;
    /**
     * Static, so it outlives fragment instances. It keeps 15, or the last value parsed, whenever
     * CHUV is missing or is not an int.
     */
    private static int sensibility=15;




    /**
     * Matches a running service by its fully qualified class name; Integer.MAX_VALUE asks for
     * every entry the system returns.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A saved field as it is shown: its int, or the saved text itself where it is empty or no int.
     */
    private static String shown(String saved) {
        try {
            // Examples: "0180" is shown as "180", and "-5" as "-5". " 12" has a space, so parseInt
            // throws and the text comes back unchanged, the same as with "".
            return Integer.toString(Integer.parseInt(saved));
        } catch (NumberFormatException e) {
            return saved;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.mainac = false;


        settingsViewModel =
                ViewModelProviders.of(this).get(SettingsViewModel.class);
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.INVISIBLE);

        FloatingActionButton fab2 = getActivity().findViewById(R.id.fab2);
        fab2.setVisibility(View.INVISIBLE);

        FloatingActionButton fab3 = getActivity().findViewById(R.id.fab3);
        fab3.setVisibility(View.INVISIBLE);

        ExtendedFloatingActionButton fahlp = getActivity().findViewById(R.id.hlp);
        fahlp.setVisibility(View.INVISIBLE);

        TextView starttxt = getActivity().findViewById(R.id.textView2);
        starttxt.setVisibility(View.INVISIBLE);
        TextView startingtxt = getActivity().findViewById(R.id.textView3);
        startingtxt.setVisibility(View.INVISIBLE);

        starCheckBox = root.findViewById(R.id.mycheckbox);
        // getPreferences uses a file tied to this activity.
        prefs=getActivity().getPreferences(Context.MODE_PRIVATE);
        EditText edrost=root.findViewById(R.id.editRost);
        EditText edves=root.findViewById(R.id.editVes);
        EditText edstep=root.findViewById(R.id.editStepWidth);

        Button btnshagomersave=root.findViewById(R.id.shagomersave);
        btnshagomersave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs=getActivity().getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor myShagomerEditor=prefs.edit();
                myShagomerEditor.putString("ROST", edrost.getText().toString());
                // The editor keeps all pending edits, so each commit writes everything put so far;
                // after the third, all three keys are stored.
                myShagomerEditor.commit();
                myShagomerEditor.putString("VES",edves.getText().toString());
                myShagomerEditor.commit();
                myShagomerEditor.putString("STEP_WIDTH",edstep.getText().toString());
                myShagomerEditor.commit();
                // The pedometer's distance and calories read them as ints from the default preferences;
                // while a field is empty or no number, they keep the values saved before.
                try {
                    // The whole chain runs before commit, so one field that fails to parse skips
                    // all three ints. For example, height "180" with an empty weight writes none
                    // of them, not even ROST.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putInt("ROST", Integer.parseInt(edrost.getText().toString()))
                            .putInt("VES", Integer.parseInt(edves.getText().toString()))
                            .putInt(getString(R.string.StepWidthPreference), Integer.parseInt(edstep.getText().toString()))
                            .commit();
                } catch (NumberFormatException e) {
                    // The fields' text is saved above; the pedometer keeps its values.
                }

            }
        });

        EditText edtn=root.findViewById(R.id.editTextNumber);
        Button btnchuv=root.findViewById(R.id.button999);
        btnchuv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                prefs=getActivity().getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor myCHUVeditor = prefs.edit();
                // Stored as raw text, even when the field is empty; it is parsed only when the
                // screen loads.
                myCHUVeditor.putString(CHUV, edtn.getText().toString());
                myCHUVeditor.commit();


                // A running service is stopped first and IFOK set to "false". The next block then
                // starts it again if the box is checked, so a save with the box ticked restarts
                // the service.
                if (isMyServiceRunning(lfitnes.class)) {
                    Log.e("infse", "Останавливаю сервис");
                    Intent service = new Intent(getContext(), lfitnes.class).
                            putExtra("", "go");
                    // The static lfitnes.mRecognizer is cancelled before the stop request is sent.
                    lfitnes.mRecognizer.cancel();
                    getActivity().stopService(service);
                    prefs=getActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor myIFOKeditor=prefs.edit();
                    MainActivity.myifok="false";
                    myIFOKeditor.putString(IFOK, MainActivity.myifok);
                    myIFOKeditor.commit();

                }

                if (starCheckBox.isChecked() && !isMyServiceRunning(lfitnes.class)) {
                    Log.e("infse", "Запускаю сервис");
                    Intent service = new Intent(getContext(), lfitnes.class).
                            putExtra("", "go");
                    getActivity().startService(service);
                    prefs=getActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor myIFOKeditor=prefs.edit();
                    MainActivity.myifok="true";
                    myIFOKeditor.putString(IFOK, MainActivity.myifok);
                    myIFOKeditor.commit();


                }

            }
        });


        // If IFOK is absent, the current myifok is written first, and only after that is myifok
        // set to "false".
        if (prefs.contains(IFOK))//если IFOK существует
        {
            MainActivity.myifok = prefs.getString(IFOK, "");
            Log.e("infse", "Старт в настройках найдено");
            Log.e("infse", "Onstart "+MainActivity.myifok);
        }
        else
        {   //если IFOK не существует
            Log.e("infse", "Старт в настройках не найдено");
            SharedPreferences.Editor myIFOKeditor=prefs.edit();
            myIFOKeditor.putString(IFOK, MainActivity.myifok);
            myIFOKeditor.commit();
            MainActivity.myifok="false";

        }

        Log.e("infse", "Onstart " + MainActivity.myifok);

        // contains is used, so any stored string holding "true" checks the box, while "" or
        // "false" unchecks it.
        if (MainActivity.myifok.contains("true")) {
            Log.e("infse", "Онstart ставлю чекбокс");
            // This runs before the change listener is attached below, so loading the saved state
            // here neither starts nor stops the service.
            starCheckBox.setChecked(true);
        } else {
            Log.e("infse", "Onstart2 " + MainActivity.myifok);
            Log.e("infse", "Онstart снимаю чекбокс");
            starCheckBox.setChecked(false);
        }

        // Example: CHUV "20" sets sensibility to 20 and the field to "20". CHUV "abc" shows "abc"
        // and leaves sensibility as it was.
        if (prefs.contains(CHUV)) {
            // A field saved empty or with no int in it is shown as it was saved.
            try {
                sensibility = Integer.parseInt(prefs.getString(CHUV,""));
                edtn.setText(Integer.toString(sensibility));
            } catch (NumberFormatException e) {
                edtn.setText(prefs.getString(CHUV, ""));
            }

        }

        // Each field is filled only when its key exists; otherwise it keeps the text from the
        // layout.
        if (prefs.contains("VES")) {
            edves.setText(shown(prefs.getString("VES", "")));
        }

        if (prefs.contains("ROST")) {
            edrost.setText(shown(prefs.getString("ROST", "")));
        }

        if (prefs.contains("STEP_WIDTH")) {
            edstep.setText(shown(prefs.getString("STEP_WIDTH", "")));
        }


        // Checking the box starts the service only when it is not running, and unchecking stops it
        // only when it is. IFOK is written only inside those branches, so ticking the box while
        // the service already runs leaves IFOK unchanged.
        starCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!isMyServiceRunning(lfitnes.class)) {
                        Log.e("infse", "Запускаю сервис");
                        Intent service = new Intent(getContext(), lfitnes.class).
                                putExtra("", "go");
                        getActivity().startService(service);
                        prefs=getActivity().getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor myIFOKeditor=prefs.edit();
                        MainActivity.myifok="true";
                        myIFOKeditor.putString(IFOK, MainActivity.myifok);
                        myIFOKeditor.commit();
                    }

                } else {
                    if (isMyServiceRunning(lfitnes.class)) {
                        Log.e("infse", "Останавливаю сервис");
                        Intent service = new Intent(getContext(), lfitnes.class).
                                putExtra("", "go");
                        lfitnes.mRecognizer.cancel();
                        getActivity().stopService(service);

                        prefs=getActivity().getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor myIFOKeditor=prefs.edit();
                        MainActivity.myifok="false";
                        myIFOKeditor.putString(IFOK, MainActivity.myifok);
                        myIFOKeditor.commit();

                    }

                }
            }
        });



        return root;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * Reloads IFOK on every resume. The change listener is attached by now, so setChecked fires it
     * whenever the box changes state. For example, IFOK "true" with the box unchecked starts the
     * service if it is not running.
     */
    @Override
    public void onResume() {
        MainActivity.mainac = false;
        super.onResume();
        prefs=getActivity().getPreferences(Context.MODE_PRIVATE);
        if (prefs.contains(IFOK))//если IFOK существует
        {
            MainActivity.myifok = prefs.getString(IFOK, "");
            Log.e("infse", "Онрез В настройках найдено");
            Log.e("infse", "Onresume "+MainActivity.myifok);
        }
        else
        {   //если IFOK не существует
            Log.e("infse", "Онрез В настройках не найдено");
            SharedPreferences.Editor myIFOKeditor=prefs.edit();
            myIFOKeditor.putString(IFOK, MainActivity.myifok);
            myIFOKeditor.commit();
            MainActivity.myifok="false";

        }
        if (MainActivity.myifok.contains("true")) {
            Log.e("infse", "Онрез ставлю чекбокс");
            starCheckBox.setChecked(true);
        } else {
            Log.e("infse", "Онрез снимаю чекбокс");
            starCheckBox.setChecked(false);
        }
    }
}
