package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import er.luster.softkeybar.R;

/**
 * Opens the app's links: web pages, its store entry and the feedback mail.
 */
public class LinkOpener {

    private final Context context;

    public LinkOpener(Context context) {
        this.context = context;
    }

    public void openUrl(String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the store app on this app's page, or the web store when no store app is installed. */
    public void rate() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));

        if (intent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(intent);
        else
            openUrl("https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    public void openPage() {
        openUrl(context.getString(R.string.publisher_page));
    }

    public void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.feedback_mail)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + Utils.getVersionName(context));
        context.startActivity(intent);
    }
}
