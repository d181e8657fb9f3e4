/*
 * Single-field text input screen started for a result. actionStart packs title, hint and input
 * type into the intent, and onCreate applies them to the header and EditText. The save button
 * returns the trimmed text, which the caller matches by its own requestCode and reads from the
 * "data" extra.
 */
package com.mellador.teaching.material;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;

/**
 * 单项文字编辑页：输入后保存，以 "data" 返回给调用方（RESULT_OK）。
 */
public class EditActivity extends BaseActivity
{
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_HINT = "hint";
    private static final String EXTRA_INPUT_TYPE = "inputType";

    private EditText editInput;

    /**
     * inputType takes InputType flags for the EditText; the caller receives the result in
     * onActivityResult under requestCode.
     */
    public static void actionStart(Activity activity, int requestCode, String title, String hint,
            int inputType)
    {
        Intent intent = new Intent(activity, EditActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_HINT, hint);
        intent.putExtra(EXTRA_INPUT_TYPE, inputType);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_edit);
        Intent intent = getIntent();
        super.initHeaderLayout(intent.getStringExtra(EXTRA_TITLE));
        editInput = super.getView(R.id.edit_input);
        editInput.setHint(intent.getStringExtra(EXTRA_HINT));
        // A missing extra gives 0, which is InputType.TYPE_NULL.
        editInput.setInputType(intent.getIntExtra(EXTRA_INPUT_TYPE, 0));
        Button saveButton = super.getView(R.id.edit_save);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save();
            }
        });
    }

    private void save()
    {
        Intent data = new Intent();
        // Leading and trailing whitespace is removed, so input made only of spaces returns an
        // empty string.
        data.putExtra("data", editInput.getText().toString().trim());
        setResult(RESULT_OK, data);
        finish();
    }
}
