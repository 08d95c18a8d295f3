package dorberix.anoclite.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.service.CloudSynchronizerFactory;
import dorberix.anoclite.service.ISyncer;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class OutputUtility {
	
	private static final ILogger logger = LogManager.getLogger();
	
	private static boolean appendImage(String path, LinearLayout linearLayout, Context context, int display_w, int display_h) {
		try {
			ImageView imageView = new ImageView(context);
            Bitmap bitmap = BitmapFactory.decodeFile(path);

            if (display_w > 0 && display_h > 0) {
                int imageSize = Math.min(display_w, display_h);
                // Scales the width to the smaller display side and keeps the aspect ratio, e.g.
                // 1080x1920 display with an 800x600 image gives 1080x810.
                bitmap = Bitmap.createScaledBitmap(bitmap, imageSize, (int) (imageSize / (double) bitmap.getWidth() * (double) bitmap.getHeight()), true);
            }

            imageView.setImageBitmap(bitmap);
            linearLayout.addView(imageView);
		} catch (OutOfMemoryError oome) {
		    /*
		        This can happen on an infinite recursion, e.g. when 'main' is called from within the "main.m" file.
		    */
            logger.error(oome, "Could not load image " + path + ". " + "Maybe the user did an infinite recursion my calling 'main' from 'main.m' file.");
			// Returning false makes the caller skip all further images in this output.
			return false;
		} catch (Exception e) {
			// Other failures, such as a null bitmap from an unreadable file, are logged but still
			// count as success, so later images are still tried.
			logger.error(e, "Could not load file " + path);
		}
		return true;
	}
	
	private static void appendText(String text, LinearLayout linearLayout, Context context) {
		TextView textView = new TextView(context);
		float fontSize = getFontSize(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

		Spannable spannable = new SpannableString(text);
		// Monospace keeps columns of printed matrices aligned.
		spannable.setSpan(new TypefaceSpan("monospace"), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		
		textView.setText(spannable);
		linearLayout.addView(textView);
	}
	
	private static void appendTextForFile(StringBuilder builder, String text) {
		builder.append(text);
		builder.append(Constant.CHARACTER_NEWLINE);
	}
	
	private static void appendTextForHtml(StringBuilder builder, String text) {
		// Newlines inside the text become HTML breaks, and a further break separates segments. Program
		// text comes here already escaped; the image tags are markup.
		builder.append(text.replace("\n", "<br/>"));
		builder.append(Constant.CHARACTER_NEWLINE);
		builder.append("<br/>");
		builder.append(Constant.CHARACTER_NEWLINE);
	}
	
	/**
	 * Splits the output at each "__octavus_output_token" line: text before it is shown as text,
	 * and a "token=location" line becomes an image. The same sequence is written to result.txt and
	 * result.html.
	 */
	public static void displayOutput(String projectPath, String octavusOutput, String projectLocation, LinearLayout linearLayout, Context context, int display_w, int display_h) {
        linearLayout.removeAllViews();
        StringBuilder textFileStringBuilder = new StringBuilder();
        StringBuilder htmlFileStringBuilder = new StringBuilder("<html><head><title>Anoc</title><body style='font-family:monospace'>");
        int startIndex = 0; // Start index of the next regular text segment.
        boolean dontShowImage = false; // This is set to true, when there was an out-of-memory error.

        int matchIndex = octavusOutput.indexOf("__octavus_output_token");
        if (matchIndex == -1) {
            appendText(octavusOutput, linearLayout, context);
            appendTextForFile(textFileStringBuilder, octavusOutput); // Regular text for .txt file
            appendTextForHtml(htmlFileStringBuilder, TextUtils.htmlEncode(octavusOutput)); // Html text for .html file
        }
        while (matchIndex != -1) {
            // Previous string before the current "__octavus_output_token".
            String regularString = octavusOutput.substring(startIndex, matchIndex);
            appendText(regularString, linearLayout, context);
            appendTextForFile(textFileStringBuilder, regularString); // Regular text for .txt file.
            appendTextForHtml(htmlFileStringBuilder, TextUtils.htmlEncode(regularString)); // Html text for .html file.

            // Current string of the found "__octavus_output_token". String ends before next newline, or with the output if none follows. String starts at the found index.
            int lineEndIndex = octavusOutput.indexOf(Constant.CHARACTER_NEWLINE, matchIndex);
            String octavusInstructionMatcher = octavusOutput.substring(matchIndex, lineEndIndex == -1 ? octavusOutput.length() : lineEndIndex);
            String[] imageLocationMatcher = octavusInstructionMatcher.split(Constant.CHARACTER_EQUAL);
            // Lines that do not split into exactly two parts on the equal sign are dropped without
            // output.
            if (imageLocationMatcher.length == 2) {
                String imageLocation = imageLocationMatcher[1].trim(); // The filesystem location of the image file.
                if (!dontShowImage)
                    dontShowImage = !appendImage(projectPath + File.separator + imageLocation, linearLayout,
                            context, display_w, display_h); // The image is shown to the user.
                appendTextForFile(textFileStringBuilder, imageLocation); // Filesystem location of the image for .txt file.
                appendTextForHtml(htmlFileStringBuilder, "<img src='" + imageLocation + "'/>"); // <image/> tag for .html file.
            }

            // The next text segment starts at the newline after the token line, so that newline
            // begins the following text.
            startIndex = matchIndex + octavusInstructionMatcher.length(); // To keep track of the start index of the next regular string.
            matchIndex = octavusOutput.indexOf("__octavus_output_token", matchIndex + 1);
        }
        // startIndex stays 0 only when no token was found, and that case was already appended
        // before the loop.
        if (startIndex != 0) { // We had at least one occurrence of the "__octavus_output_token".
            // The rest of the string is appended to the builder.
            String rest = octavusOutput.substring(startIndex);
            appendText(rest, linearLayout, context);
            appendTextForFile(textFileStringBuilder, rest); // End of the string for .txt file.
            appendTextForHtml(htmlFileStringBuilder, TextUtils.htmlEncode(rest)); // End for the string for .html file.
        }

        try {
            File oldResultTextFile = new File(projectPath + File.separator + "result.txt"); // .txt file to be deleted.
            if(oldResultTextFile.exists()) {
                boolean deleted = oldResultTextFile.delete();
                logger.debug("[displayOutput] Delete .txt file: " + deleted + ".");
            }
            Filesystem.getInstance().saveText(oldResultTextFile.getAbsolutePath(), textFileStringBuilder.toString());

            StringBuilder finalHtmlBuilder = htmlFileStringBuilder.append("</body></html>");
            File oldResultHtmlFile = new File(projectPath + File.separator + "result.html"); // .html file to be deleted.
            if(oldResultHtmlFile.exists()) {
                boolean deleted = oldResultHtmlFile.delete();
                logger.debug("[displayOutput] Delete .html file: " + deleted + ".");
            }
            Filesystem.getInstance().saveText(oldResultHtmlFile.getAbsolutePath(), finalHtmlBuilder.toString());

            // Both result files are marked modified so the cloud sync uploads them.
            ISyncer synchronizer = CloudSynchronizerFactory.getSynchronizer(AnocApplication.getAppContext());
            if (synchronizer != null) {
                synchronizer.setModified(projectLocation + Constant.CHARACTER_SEPARATOR + oldResultTextFile.getName());
                synchronizer.setModified(projectLocation + Constant.CHARACTER_SEPARATOR + oldResultHtmlFile.getName());
            }
        } catch (Exception e) {
            logger.error(e, "Could not write result files");
        }
    }

    private static float getFontSize(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat("prefFontSize", Constant.DEFAULT_FONTSIZE);
    }
}
