package ru.evsanor.lilya.ui.spiski;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

import ru.evsanor.lilya.MainActivity;
import ru.evsanor.lilya.R;

public class SpiskiFragment extends Fragment {
    private SpiskiViewModel spiskiViewModel;
    private ArrayList<String> listItems;
    private ListView lvItems;
    private ArrayAdapter<String> myadapter;
    private String spisokname="todo.txt";
    private TextView zagolovok;

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        MainActivity.mainac=false;
        spiskiViewModel =
                ViewModelProviders.of(this).get(SpiskiViewModel.class);
        final View root = inflater.inflate(R.layout.fragment_spiski, container, false);

        final ImageButton buttonMyHome=root.findViewById(R.id.myhome);
        final Button buttonCloseSpiski=root.findViewById(R.id.closespiski);
        final Button buttonHomeSpiski=root.findViewById(R.id.homespiski);
        zagolovok=root.findViewById(R.id.zagolovok);
        buttonCloseSpiski.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves this screen through the activity's back handling.
                getActivity().onBackPressed();
            }
        });

       // Returns to the list of lists. A new adapter is needed because readItems replaces
       // listItems with a new ArrayList.
       buttonHomeSpiski.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spisokname = "todo.txt";
                readItems(spisokname);
                myadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, listItems);
                lvItems.setAdapter(myadapter);
                myadapter.notifyDataSetChanged();
                zagolovok.setText("Ваши списки: ");

            }
        });

        // Does the same as the home button above: reloads the list of lists and rebuilds the
        // adapter.
        buttonMyHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                spisokname = "todo.txt";
                readItems(spisokname);
                myadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, listItems);
                lvItems.setAdapter(myadapter);
                myadapter.notifyDataSetChanged();
                zagolovok.setText("Ваши списки: ");

            }
        });


        final ImageButton buttonAddItem=root.findViewById(R.id.btnAddItem);
        buttonAddItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        final EditText etNewItem=root.findViewById(R.id.etNewItem);
              String zn="";
                // In the list of lists, each new entry gets a check-mark prefix and is
                // upper-cased, so "shop" becomes "✅ SHOP". An empty field still adds an item.
                if (spisokname=="todo.txt") {
                  zn="✅ ";
                }else {zn="";}
                String itemText=zn+etNewItem.getText().toString();
                if (spisokname=="todo.txt") {
                    itemText=itemText.toUpperCase();
                }
                // The adapter wraps listItems, so this also adds to the list that writeItems
                // saves.
                myadapter.add(itemText);
                etNewItem.setText("");
                Log.e("slist", String.valueOf(listItems));
                myadapter.notifyDataSetChanged();
                // The whole file is rewritten with the current list after each add.
                writeItems(spisokname);
                hideKeyboardFrom(getContext(), getView());
            }
        });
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


        // Must be set here, because onViewCreated runs after this method and attaches the adapter
        // to lvItems.
        lvItems=root.findViewById(R.id.lvItems);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a starting value. readItems below replaces it.
        listItems=new ArrayList<>(Arrays.asList());
        spisokname=MainActivity.mytekspisok;

        if (spisokname!="todo.txt") {
            zagolovok.setText(spisokname.replace(".txt", ""));

        }

        readItems(spisokname);
        myadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, listItems);
        lvItems.setAdapter(myadapter);

        lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In the list of lists, a tap opens the chosen list
                if (spisokname=="todo.txt") {
                // The tapped row's text becomes the heading, still with its check mark. With
                // ".txt" appended and the prefix removed it becomes the file name, so "✅ SHOP"
                // opens "SHOP.txt". A tap inside an ordinary list does nothing.
                zagolovok.setText(((TextView)view).getText());
                spisokname =((TextView)view).getText()+".txt";

                spisokname = spisokname.replace("✅ ", "");
                readItems(spisokname);
                    myadapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, listItems);
                    lvItems.setAdapter(myadapter);
                    myadapter.notifyDataSetChanged();

                }
            }
        });

        lvItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // удаление
                listItems.remove(position);
                // The adapter shares listItems, so only a refresh is needed, and the file is
                // rewritten at once. Removing a list name leaves that list's own file on disk.
                myadapter.notifyDataSetChanged();
                writeItems(spisokname);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });



    }
    @Override
    public void onResume() {
        // Keeps MainActivity.mainac false whenever this screen comes back to the front.
        MainActivity.mainac=false;
        super.onResume();

    }
    /**
     * Replaces listItems with a new list, so callers must build a new adapter. A missing or
     * unreadable file gives an empty list.
     */
    private void readItems(String file) {
        Log.e("spirt", "gg"+MainActivity.mytekspisok);
        // Reads from the app's private files directory, the same place writeItems writes to.
        File filesDir =getContext().getFilesDir();
        File todoFile =new File(filesDir,file );
        try {
            // Each line of the file becomes one item. readLines without a charset uses the
            // platform default encoding, as writeLines does below.
            listItems =new ArrayList<>(FileUtils.readLines(todoFile));
            Log.e("slist","Прочитал список "+file);
            Log.e("slist",String.valueOf(listItems));

        }catch (IOException e){
            listItems =new ArrayList<>();
            Log.e("slist","Не прочитал список "+file);

        }
    }

    /**
     * Overwrites the file with one line per item from listItems. A failed write is only logged,
     * and the list on screen keeps the change.
     */
    private void writeItems(String file) {
        File filesDir =getContext().getFilesDir();
        File todoFile =new File(filesDir,file );
        try {
            FileUtils.writeLines(todoFile, listItems);
            Log.e("slist","Записал список "+file);
        }catch (IOException e){
            Log.e("slist","Не смог записать список "+file);
            e.printStackTrace();

        }
    }
}
