/*
 * Sends the article's title as the subject, and its title plus link as the text, to an app that
 * takes plain text.
 */
package com.velrotor.reader.fragments.helper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Shares an article's title and link with another app (ACTION_SEND).
 */
public class ShareButtonListener implements View.OnClickListener {

    private final Activity activity;
    private final String title;
    private final String link;

    public ShareButtonListener(Activity activity, String title, String link) {
        this.activity = activity;
        this.title = title;
        this.link = link;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Without a link the text is the title alone; title "Storm" with link "x" gives "Storm"
        // and "x" on two lines.
        intent.putExtra(Intent.EXTRA_TEXT, link != null && link.length() > 0 ? title + "\n" + link : title);
        activity.startActivity(intent);
    }
}
