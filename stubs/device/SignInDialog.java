/* Stand-in for a device account sign-in (the vendor SDKs here are not on any registry): the dialog they show. */
package device;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SignInDialog {

    public interface Answer {
        /** account is null when the player cancelled. */
        void onAnswer(String account);
    }

    /** Asks for the account; Cancel, back or an empty account answer null. The field's id is android:id/edit. */
    public static void show(Activity activity, String hint, Answer answer) {
        EditText account = new EditText(activity);
        account.setId(android.R.id.edit);
        account.setHint(hint);
        account.setSingleLine();
        // Any non-empty account name is taken as signed in. No password is asked for and nothing
        // is checked with a server, unlike a real account sign-in.
        new AlertDialog.Builder(activity)
                .setView(account)
                .setPositiveButton("Sign in", (dialog, which) -> {
                    String typed = account.getText().toString().trim();
                    answer.onAnswer(typed.isEmpty() ? null : typed);
                })
                .setNegativeButton("Cancel", (dialog, which) -> answer.onAnswer(null))
                .setOnCancelListener(dialog -> answer.onAnswer(null))
                .show();
    }

    /** The same account always gives the same id: the prefix and 16 hex digits of the account's SHA-256. */
    public static String idOf(String prefix, String account) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder(prefix);
            for (int i = 0; i < 8; i++) {
                id.append(String.format("%02x", hash[i]));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
