package bratania.android.res.intents;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;

/**
 * Helps building sending email {@link Intent} easily.
 * 
 */
public class EmailBuilder extends ActivityBuilder
{
    public EmailBuilder(@NonNull Context context)
    {
        // The rfc822 MIME type narrows the chooser to apps that handle email rather than every
        // ACTION_SEND target.
        super(context, new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
    }

    /**
     * Calls {@link Activity#startActivity(Intent)}.
     * 
     * @see ActivityBuilder#start()
     */
    @Override
    public void start()
    {
        // No email app installed throws ActivityNotFoundException; it is only logged, so the
        // caller gets no signal that nothing started.
        try
        {
            super.start();
        }
        catch (ActivityNotFoundException e)
        {
            Log.e("RES_F869B0AB_9.1.0", e.getMessage(), e);
        }
    }

    /**
     * Sets recipients to this {@link Intent}.
     * 
     * @param recipients new recipients. <b>Notes:</b> It will overwrite the
     *            current one if there's any.
     * @return {@code this}
     */
    public <T extends EmailBuilder> T setRecipients(@Nullable String... recipients)
    {
        // A null array is stored as a null extra rather than removing the key.
        getIntent().putExtra(Intent.EXTRA_EMAIL, recipients);
        return (T) this;
    }

    /**
     * Adds recipients to this {@link Intent}.
     * 
     * @param recipients new recipients. <b>Notes:</b> It will be appended to the
     *            current recipients.
     * @return {@code this}
     */
    public <T extends EmailBuilder> T addRecipients(@Nullable String... recipients)
    {
        // Null or empty input leaves the current recipients untouched.
        if (recipients != null && recipients.length != 0)
        {
            final String[] currentRecipients = getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL);
            final String[] newRecipients;
            // With no current recipients the caller's array is stored directly, without a copy.
            if (currentRecipients == null)
                newRecipients = recipients;
            else
            {
                // Existing recipients come first, then the new ones; duplicates are kept.
                newRecipients = new String[currentRecipients.length + recipients.length];
                System.arraycopy(currentRecipients, 0, newRecipients, 0, currentRecipients.length);
                System.arraycopy(recipients, 0, newRecipients, currentRecipients.length,
                        recipients.length);
            } //if ~ else
            setRecipients(newRecipients);
        } //if

        return (T) this;
    }

    public <T extends EmailBuilder> T setSubject(@Nullable CharSequence subject)
    {
        getIntent().putExtra(Intent.EXTRA_SUBJECT, subject);
        return (T) this;
    }

    /**
     * Sets content {@link Intent#EXTRA_TEXT Intent.EXTRA_TEXT} of this
     * {@link Intent}.
     * 
     * @param content the new content. It will overwrite the current one.
     * @return {@code this}
     */
    public <T extends EmailBuilder> T setContent(@Nullable CharSequence content)
    {
        getIntent().putExtra(Intent.EXTRA_TEXT, content);
        return (T) this;
    }

    /**
     * Sets content {@link Intent#EXTRA_HTML_TEXT Intent.EXTRA_HTML_TEXT} of
     * this {@link Intent}.
     * 
     * @param content the new content. It will overwrite the current one.
     * @return {@code this}
     */
    public <T extends EmailBuilder> T setHtmlContent(@Nullable CharSequence content)
    {
        getIntent().putExtra(Intent.EXTRA_HTML_TEXT, content);
        return (T) this;
    }
}
