package callara.client.android.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Watches the SMS inbox and hands on the text of new messages from the numbers listened to. */
public class SMSUtils {
    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    public interface OnSmsChangeListener {
        void onSmsBody(String body);
    }

    private final List<String> mPhones = new ArrayList<>();
    private OnSmsChangeListener mListener;
    private long mListenSince;
    private Context mContext;
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            readNewSms();
        }
    };

    public void register(Context context) {
        mContext = context.getApplicationContext();
        mContext.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, mObserver);
    }

    public void unregister(Context context) {
        context.getContentResolver().unregisterContentObserver(mObserver);
        mListener = null;
    }

    /** From now on, a new SMS from one of phones goes to listener. */
    public void startListen(List<String> phones, OnSmsChangeListener listener) {
        mPhones.clear();
        mPhones.addAll(phones);
        mListener = listener;
        mListenSince = System.currentTimeMillis();
    }

    private void readNewSms() {
        if (mListener == null || mContext == null) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(SMS_INBOX, new String[]{"address", "body", "date"},
                    "date > ?", new String[]{String.valueOf(mListenSince)}, "date desc");
            while (cursor != null && cursor.moveToNext()) {
                String address = cursor.getString(0);
                for (String phone : mPhones) {
                    if (address != null && address.endsWith(phone.trim())) {
                        mListenSince = cursor.getLong(2);
                        mListener.onSmsBody(cursor.getString(1));
                        return;
                    }
                }
            }
        } catch (SecurityException e) {
            // no permission to read SMS: nothing is filled in for the user
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
