/*
 * Lets the user turn automatic translation on or off, pick the target language and mark languages
 * to ignore, and writes these choices into the TranslationLanguages object it is given. The enable
 * checkbox and the language spinner update that object at once, and the checkbox also shows or
 * hides the language controls. Ignore choices live as flags on each Translation entry while the
 * dialog is open. They are gathered into the ignore list only when the dialog is dismissed, after
 * which the optional listener is notified.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;

import java.util.ArrayList;
import java.util.List;

public class TranslationLanguageDialog extends Dialog {
    /**
     * Callers set the public listener field rather than calling setOnDismissListener, because that
     * call would replace the dismiss handler that saves the ignore list.
     */
    public interface Listener extends DialogInterface.OnDismissListener {
    }

    private final TranslationLanguages mTranslationLanguages;
    private final ViewGroup translateLayout;
    private final ListView list;
    private final Context mContext;
    public Listener listener;


    public TranslationLanguageDialog(Context context, TranslationLanguages translationLanguages) {
        super(context);
        mContext = context;
        mTranslationLanguages = translationLanguages;
        setTitle(R.string.autotranslate);
        View view = LayoutInflater.from(context).inflate(R.layout.translate_language, null);
        CheckBox chEnabled = view.findViewById(R.id.chEnabled);
        translateLayout = view.findViewById(R.id.translateLayout);
        Spinner spLanguages = view.findViewById(R.id.spLanguages);
        list = view.findViewById(R.id.list);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        // Spinner entries are added in getAll() order. A spinner position therefore maps back to
        // the same index in that list, both for the initial selection and in onItemSelected.
        for (TranslationLanguages.Translation item : mTranslationLanguages.getAll())
            adapter.addAll(item.displayName);

        spLanguages.setAdapter(adapter);
        spLanguages.setSelection(mTranslationLanguages.getAll().indexOf(mTranslationLanguages.getCurrent()));
        spLanguages.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                mTranslationLanguages.setCurrent(mTranslationLanguages.getAll().get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        chEnabled.setChecked(mTranslationLanguages.isEnabled());
        // The language controls are visible only while translation is enabled, both at first
        // display and after each toggle.
        translateLayout.setVisibility(mTranslationLanguages.isEnabled() ? View.VISIBLE : View.GONE);
        chEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mTranslationLanguages.setEnabled(isChecked);
                translateLayout.setVisibility(mTranslationLanguages.isEnabled() ? View.VISIBLE : View.GONE);
            }
        });


        // The adapter receives the full language list plus the ignored ISO codes, and it seeds
        // each entry's ignored flag from those codes.
        IgnoreLanguageAdapter listAdapter = new IgnoreLanguageAdapter(mTranslationLanguages.getAll(), mTranslationLanguages.getIgnoreLanguageList());
        list.setAdapter(listAdapter);

        setContentView(view);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Rebuilds the ignore list from scratch out of the flags, so languages that were
                // unchecked drop out. Example: flags set on two of five languages save a list of
                // exactly those two.
                List<TranslationLanguages.Translation> translationIgnore = new ArrayList<>();
                List<TranslationLanguages.Translation> ignoreList = ((IgnoreLanguageAdapter)list.getAdapter()).getAllLanguages();
                for(TranslationLanguages.Translation translation : ignoreList){
                    if(translation.mIsIgnored)
                        translationIgnore.add(translation);
                }
                mTranslationLanguages.setIgnoreLanguage(translationIgnore);
                if (listener != null)
                    listener.onDismiss(dialog);
            }
        });
    }


    private class IgnoreLanguageAdapter extends BaseAdapter {
        private final List<TranslationLanguages.Translation> mAllLanguageList;
        private final LayoutInflater mInflater;

        private IgnoreLanguageAdapter(List<TranslationLanguages.Translation> items, List<String> ignoreLanguageList) {
            mAllLanguageList = items;
            for (TranslationLanguages.Translation l : mAllLanguageList) {
                // A language is marked ignored exactly when its name2ISO code is in the stored
                // list. This overwrites any flag left on the same objects by an earlier dialog.
                l.mIsIgnored = ignoreLanguageList.contains(l.name2ISO);
            }
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public List<TranslationLanguages.Translation> getAllLanguages(){
            return mAllLanguageList;
        }

        @Override
        public int getCount() {
            return mAllLanguageList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAllLanguageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on each call, and its checkbox writes straight to the
            // Translation object. The flag therefore survives scrolling, and it is what the
            // dismiss handler reads.
            View v = mInflater.inflate(R.layout.text_check_box_row, null);
           final  TranslationLanguages.Translation translation = mAllLanguageList.get(position);
            ((TextView) v.findViewById(R.id.text)).setText(translation.displayName);
            CheckBox checked = (CheckBox) v.findViewById(R.id.ignored);
            checked.setChecked(translation.mIsIgnored);
            checked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    translation.mIsIgnored= isChecked;
                }
            });
            return v;
        }
    }
}
