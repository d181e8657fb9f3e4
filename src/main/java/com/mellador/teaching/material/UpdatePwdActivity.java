/*
 * Collects the current password and a new password typed twice, and checks them when the save
 * control is clicked. onCreate loads the layout and header, then binds the three input fields
 * before registering the click listener, so the fields are set by the time onClick reads them.
 * getInputData does the checking and shows any problem as a short toast.
 */
package com.mellador.teaching.material;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mellador.teaching.BaseActivity;
import com.mellador.teaching.R;
import com.mellador.teaching.util.ViewHelper;

/**
 * 修改密码界面
 * 
 */
public class UpdatePwdActivity extends BaseActivity implements View.OnClickListener {

    private EditText oldPassWord;
    private EditText newPassWord;
    private EditText newRePassWord;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_update_pwd);
        super.initHeaderLayout("密码修改");
        this.initView();
        this.initEvent();
    }

    private void initView() {
        this.oldPassWord = this.getView(R.id.old_pwd);
        this.newPassWord = this.getView(R.id.new_pwd);
        this.newRePassWord = this.getView(R.id.new_re_pwd);
    }
    
    private void initEvent() {
        ViewHelper.setOnClickListener(this, R.id.save_pwd, this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.save_pwd:
            String old_pwd = this.oldPassWord.getText().toString();
            String new_pwd = this.newPassWord.getText().toString();
            String new_repwd = this.newRePassWord.getText().toString();
            // The three values are read as raw text, so leading or trailing spaces stay part of
            // each password.
            this.getInputData(old_pwd, new_pwd, new_repwd);
            break;

        default:
            break;
        }
    }
    
    /**
     * Returns the old and new password joined by a slash: old "abc" and new "xyz" give "abc/xyz".
     * It returns the empty string after a toast when any field is empty or when the two new
     * entries differ by exact string comparison.
     */
    public String getInputData(String old_pwd,String new_pwd,String new_repwd){
        String str = "";
        if(old_pwd.equals("") || new_pwd.equals("") || new_repwd.equals("")){
            Toast.makeText(this, "请确认密码都已填写！", Toast.LENGTH_SHORT).show();
        }else{
            if(!new_repwd.equals(new_pwd)){
                Toast.makeText(this, "两次新密码不一致", Toast.LENGTH_SHORT).show();
            }else{
                str = old_pwd + "/" + new_pwd;
            }
        }
        return str;
    }
    
}
