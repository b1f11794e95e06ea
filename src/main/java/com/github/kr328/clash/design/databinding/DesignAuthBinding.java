/*
 * Inflates the design_auth layout and resolves its views once, so callers read plain final fields
 * instead of repeating lookups. The static inflate method is the only way in, since the
 * constructor is private; it hands the inflated root to the constructor, which fills each field by
 * id. The fields fall into a title bar, login and register tabs, four forms (login, register,
 * password reset, reset success) and an anonymous entry at the bottom.
 */
package com.github.kr328.clash.design.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.metacubex.clash.meta.R;

/**
 * View binding of design_auth, written by hand: one field per view that AuthActivity uses.
 */
public final class DesignAuthBinding {
    /**
     * Top view of the inflated layout; every other field is found beneath it.
     */
    public final View root;
    public final TextView textTitle;
    public final TextView btnClose;
    public final View tabGroup;
    public final TextView btnTabLogin;
    public final TextView btnTabRegister;
    /**
     * The form fields are the four panel containers; the fields listed after each one are looked
     * up from the whole root, not from inside that panel.
     */
    public final View formLogin;
    public final EditText editLoginEmail;
    public final EditText editLoginPassword;
    public final Button btnLogin;
    public final TextView btnForgotPassword;
    public final View formRegister;
    public final EditText editRegEmail;
    public final EditText editRegPassword;
    public final EditText editRegPasswordConfirm;
    public final View verifyGroup;
    public final EditText editRegCode;
    public final Button btnSendCode;
    public final Button btnRegister;
    public final View formForgot;
    public final EditText editForgotEmail;
    public final Button btnForgotSend;
    public final TextView tvForgotSentMessage;
    public final EditText editForgotCode;
    public final EditText editForgotPassword;
    public final EditText editForgotPasswordConfirm;
    public final Button btnForgotReset;
    public final TextView btnForgotBack;
    public final View formForgotSuccess;
    public final Button btnForgotSuccessBack;
    public final View dividerOr;
    public final Button btnAnonymous;

    /**
     * findViewById returns null for an id that is not in the layout, leaving that field null, and
     * a view whose class does not match the field's type fails with ClassCastException here, when
     * the binding is built.
     */
    private DesignAuthBinding(View root) {
        this.root = root;
        textTitle = root.findViewById(R.id.text_title);
        btnClose = root.findViewById(R.id.btn_close);
        tabGroup = root.findViewById(R.id.tab_group);
        btnTabLogin = root.findViewById(R.id.btn_tab_login);
        btnTabRegister = root.findViewById(R.id.btn_tab_register);
        formLogin = root.findViewById(R.id.form_login);
        editLoginEmail = root.findViewById(R.id.edit_login_email);
        editLoginPassword = root.findViewById(R.id.edit_login_password);
        btnLogin = root.findViewById(R.id.btn_login);
        btnForgotPassword = root.findViewById(R.id.btn_forgot_password);
        formRegister = root.findViewById(R.id.form_register);
        editRegEmail = root.findViewById(R.id.edit_reg_email);
        editRegPassword = root.findViewById(R.id.edit_reg_password);
        editRegPasswordConfirm = root.findViewById(R.id.edit_reg_password_confirm);
        verifyGroup = root.findViewById(R.id.verify_group);
        editRegCode = root.findViewById(R.id.edit_reg_code);
        btnSendCode = root.findViewById(R.id.btn_send_code);
        btnRegister = root.findViewById(R.id.btn_register);
        formForgot = root.findViewById(R.id.form_forgot);
        editForgotEmail = root.findViewById(R.id.edit_forgot_email);
        btnForgotSend = root.findViewById(R.id.btn_forgot_send);
        tvForgotSentMessage = root.findViewById(R.id.tv_forgot_sent_message);
        editForgotCode = root.findViewById(R.id.edit_forgot_code);
        editForgotPassword = root.findViewById(R.id.edit_forgot_password);
        editForgotPasswordConfirm = root.findViewById(R.id.edit_forgot_password_confirm);
        btnForgotReset = root.findViewById(R.id.btn_forgot_reset);
        btnForgotBack = root.findViewById(R.id.btn_forgot_back);
        formForgotSuccess = root.findViewById(R.id.form_forgot_success);
        btnForgotSuccessBack = root.findViewById(R.id.btn_forgot_success_back);
        dividerOr = root.findViewById(R.id.divider_or);
        btnAnonymous = root.findViewById(R.id.btn_anonymous);
    }

    /**
     * With a null parent and attachToRoot false, the root comes back detached, and its own layout_
     * attributes from the XML are not applied until a caller adds it to a parent.
     */
    public static DesignAuthBinding inflate(LayoutInflater inflater) {
        return new DesignAuthBinding(inflater.inflate(R.layout.design_auth, null, false));
    }
}
