/*
 * Extends the app-compat edit text so that each draw pass can restyle the text in view and paint
 * logical line numbers in a left gutter. Preferences read in the constructor, setShowLineNumbers
 * and setSyntaxHighlighting switch the two features on or off and set the font size. onDraw does
 * the work on every frame. Highlighting hands the visible character range to a TextFormatter,
 * redoing it only when the visible lines change or SetDirtyByUserInput has flagged an edit. The
 * line number pass maps each layout line to its logical line and resets the left padding when the
 * highest number changes.
 */
package dorberix.verblibrary.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.Hashtable;

import dorberix.verblibrary.formatter.TextFormatter;
import dorberix.verblibrary.formatter.TextIndexInformation;
import dorberix.verblibrary.utility.Constant;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

/**
 * Customized Editor that presents the following information to the users.
 *     - Syntax highlighting
 *     - Custom line number
 */
public class DorberixEditor extends AppCompatEditText
{
	private static final ILogger logger = LogManager.getLogger();
	/**
	 * Set by SetDirtyByUserInput and cleared after the next highlighting pass, forcing a reformat
	 * even if the visible lines did not move.
	 */
	private boolean isDirtyByUserInput = false;
	private boolean isOnDrawHighlighting = true;
	private boolean isShowLineNumbers = true;
	/**
	 * Forces the next line number pass to reset the left padding; set after text size or
	 * preference changes.
	 */
	private boolean isUpdatePadding = false;
	private float fontSize = 12.0f;
	/**
	 * Holds the line number text size in pixels, as returned by applyDimension.
	 */
	float lineFontSizeSp = 0.0f;
	float margin2Dip;
	float margin4Dip;
	float margin6Dip;
	float margin8Dip;
	float margin12Dip;
	float margin30Dip;
	float margin42Dip;
	/**
	 * Maps each layout line index to its logical line number; wrapped continuation lines share the
	 * number of the line they belong to. Rebuilt on every line number pass.
	 */
	private Hashtable<Integer, Integer> lineNumbersMap = new Hashtable<>();
	/**
	 * Visible layout line range of the last highlighting pass; any change triggers reformatting.
	 */
	private int firstLinePrev = 0;
	private int lastLinePrev = 0;
	/**
	 * Highest line number at the last padding update.
	 */
	private int maxLineNumberPrev = 0;
	private Paint lineNumberPaint;
	private TextFormatter formatter = new TextFormatter();
	/**
	 * Static, so one Rect is shared by every editor instance; it is filled and read under its own
	 * lock.
	 */
	private static Rect syncRect = new Rect();

	/**
	 * Default constructor when inflating from XML file.
	 */
	public DorberixEditor(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Converts fixed dip spacings to pixels once so the drawing code can use them directly.
		this.margin2Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, this.getResources()
				.getDisplayMetrics());
		this.margin4Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources()
				.getDisplayMetrics());
		this.margin6Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, this.getResources()
				.getDisplayMetrics());
		this.margin8Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getResources()
				.getDisplayMetrics());
		this.margin12Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this.getResources()
				.getDisplayMetrics());
		this.margin30Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, this.getResources()
				.getDisplayMetrics());
		this.margin42Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, this.getResources()
				.getDisplayMetrics());

		// The font size preference defaults to 16 and is converted as sp to pixels for the line
		// number paint.
		this.fontSize = PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat("prefFontSize", 16f);
		this.lineFontSizeSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.fontSize, this.getResources()
				.getDisplayMetrics());

		// The paint must exist before setShowLineNumbers runs below, because that method measures
		// text with it.
		this.lineNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.lineNumberPaint.setTextSize(this.lineFontSizeSp);
		this.lineNumberPaint.setTypeface(Typeface.MONOSPACE);
		this.lineNumberPaint.setStrokeWidth(1);
		this.lineNumberPaint.setColor(Color.rgb(96, 96, 96));

		setSyntaxHighlighting();
		setShowLineNumbers();
	}

	/**
	 * Counts logical lines by walking the layout's visual lines and incrementing after each one
	 * that contains a newline, so wrapped lines are not counted twice. For "a\nb" the layout lines
	 * are "a\n" and "b": the count goes from 1 to 2 on the first and stays 2 on the second, so 2
	 * is returned. Returns -1 when no layout exists yet.
	 */
	private int getLastLineNumber()
	{
		String text = this.getText().toString();
		Layout layout = this.getLayout();
		int result = -1;			// -1 represents unknown

		if (layout == null)
		{
			return result;
		}

		int lineNumber = 1;
		int numberOfLines = layout.getLineCount();
		int lineNumberPrev = 0;
		for (int i = 0; i < numberOfLines; i++)
		{
			try
			{
				lineNumberPrev = lineNumber;
				String lineText = text.substring(layout.getLineStart(i), layout.getLineEnd(i));
				if (lineText.contains(Constant.CHARACTER_NEWLINE))
				{
					lineNumber++;
				}
			}
			catch (Exception err)
			{
				// If a layout range falls outside the text, the count reached so far is returned.
				return lineNumber;
			}
		}

		// Number of the line that holds the last layout line
		result = lineNumberPrev;
		return result;
	}

	/**
	 * Call after user edits so the next onDraw reformats even if the view did not scroll.
	 */
	public void SetDirtyByUserInput()
	{
		this.isDirtyByUserInput = true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (this.isShowLineNumbers == false && this.isOnDrawHighlighting == false)
		{
			return;
		}

		Layout layout = this.getLayout();
		if (layout == null)
		{
			return;
		}

		if (this.isOnDrawHighlighting)
		{
			// Assumes the parent is a ScrollView; these two values are the viewport's vertical
			// pixel offsets, not line indices.
			ScrollView sv = (ScrollView)this.getParent();
			int firstVisibleLineIndex = sv.getScrollY();
			int lastVisibleLineIndex = firstVisibleLineIndex + sv.getHeight();

			int firstVisibleLine = layout.getLineForVertical(firstVisibleLineIndex);
			// Starts one line above the first visible line so that a line partly scrolled off is
			// still formatted.
			if (firstVisibleLine > 0) firstVisibleLine--;

			int lastVisibleLine = layout.getLineForVertical(lastVisibleLineIndex);
			if(this.firstLinePrev != firstVisibleLine || this.lastLinePrev != lastVisibleLine || this.isDirtyByUserInput == true)
			{
				// Format the viewable area only
				this.firstLinePrev = firstVisibleLine;
				this.lastLinePrev = lastVisibleLine;
				int startIndex = layout.getLineStart(firstVisibleLine);
				if (startIndex < 0) startIndex = 0;
				// getLineEnd is exclusive, so subtracting one gives the last character; both ends
				// are clamped to 0 for empty text.
				int endIndex = layout.getLineEnd(lastVisibleLine) - 1;
				if (endIndex < 0) endIndex = 0;
				TextIndexInformation textIndexInfo = new TextIndexInformation(startIndex, endIndex);
				this.formatter.formatText(this, textIndexInfo);
				this.isDirtyByUserInput = false;
			}
		}

		if (this.isShowLineNumbers)
		{
			int firstVisibleLineIndex = 0;
			int lastVisibleLineIndex = 0;

			synchronized (syncRect)
			{
				if (canvas.getClipBounds(syncRect))
				{
					firstVisibleLineIndex = syncRect.top;
					lastVisibleLineIndex = syncRect.bottom;
				}
				else
				{
					// Without clip bounds there is no area to draw numbers into.
					return;
				}
			}

			int numBoxes = layout.getLineCount();
			// Pixel bottom of the last layout line; the clip bottom is clamped to it so the
			// separator stops where the text ends.
			int lastVisibleLineIndexOfText = layout.getLineTop(numBoxes);

			if (firstVisibleLineIndex <= 0) firstVisibleLineIndex = 0;
			if (lastVisibleLineIndex >= lastVisibleLineIndexOfText) lastVisibleLineIndex = lastVisibleLineIndexOfText;

			int ln = -1;
			int lineNumber = 1;
			int lineNumberPrev = 0;
			String s = getText().toString();
			this.lineNumbersMap.clear();

			// Fills the map using the same newline counting as getLastLineNumber.
			for (int i = 0; i < numBoxes; i++)
			{
				ln = lineNumber;
				this.lineNumbersMap.put(i, ln);
				try
				{
					lineNumberPrev = lineNumber;
					String currentLine = s.substring(layout.getLineStart(i), layout.getLineEnd(i));
					if (currentLine.contains(Constant.CHARACTER_NEWLINE))
					{
						lineNumber++;
					}
				}
				catch (Exception err)
				{
					lineNumber = lineNumberPrev;
					break;
				}
			}
			// Highest line number that is actually shown
			lineNumber = lineNumberPrev;

			int firstVisibleLine = layout.getLineForVertical(firstVisibleLineIndex);
			// Adding one makes the exclusive loop bound include the last visible line.
			int lastVisibleLine = layout.getLineForVertical(lastVisibleLineIndex) + 1;

			int lnPrevJustForDisplay = -1;
			for (int i = firstVisibleLine; i < lastVisibleLine; i++)
			{
				if (this.lineNumbersMap.containsKey(i))
				{
					ln = this.lineNumbersMap.get(i);
					String numberText = "" + ln;
					String space = "";
					for (int j = 0; j < ("" + lineNumber).length() - numberText.length(); j++)
					{
						space += " ";
					}

					// Only the first layout line of a logical line gets a number, so wrapped
					// continuations stay blank. Because the previous value starts at -1, the
					// topmost visible line is always numbered.
					if (ln != lnPrevJustForDisplay)
					{
						// The baseline is shifted down by a quarter of the number text size.
						canvas.drawText(space + ln, this.margin4Dip, layout.getLineBaseline(i) + (this.lineFontSizeSp / 4), this.lineNumberPaint);
					}
					lnPrevJustForDisplay = this.lineNumbersMap.get(i);
				}
			}

			// Draw separator between line number and editor text
			float lineNumberTextWidth = this.lineNumberPaint.measureText(lineNumber + "|");
			// The x position is the width of the highest number followed by "|", plus 2dip.
			canvas.drawLine(lineNumberTextWidth + this.margin2Dip, firstVisibleLineIndex + this.margin4Dip, lineNumberTextWidth + this.margin2Dip, lastVisibleLineIndex, this.lineNumberPaint);

			// Setting padding relays out the text, so it is done only when the highest line number
			// changes or a flag requests it; the left padding is the gutter width plus 8dip.
			if (this.maxLineNumberPrev != lineNumber || this.isUpdatePadding)
			{
				float newLeftPadding = lineNumberTextWidth + this.margin8Dip;
				this.setPadding(
						(int)newLeftPadding,
						(int)this.margin4Dip,
						(int)this.margin4Dip,
						(int) this.margin8Dip);
				this.maxLineNumberPrev = lineNumber;
				this.isUpdatePadding = false;
			}
		}
	}

	public void setEditorText(String text)
	{
		this.setText(text);
		// Focuses the editor and puts the caret at the start of the new text.
		this.requestFocus();
		this.setSelection(0);
	}

	// Read settings from the preference store
	public void setShowLineNumbers()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		this.isShowLineNumbers = sp.getBoolean("prefEnableLineNumbers", true);

		// With numbers off, a fixed 6dip left padding replaces the gutter.
		if (this.isShowLineNumbers == false)
		{
			float newLeftPadding = this.margin6Dip;
			this.setPadding(
					(int)newLeftPadding,
					(int)this.margin4Dip,
					(int)this.margin4Dip,
					(int) this.margin8Dip);
		}
		else
		{
			int lastLineNumber = getLastLineNumber();

			// -1 represent unknown line number and set to default width
			float lineNumberTextWidth = lastLineNumber == -1 ? this.lineNumberPaint.measureText("100|") : this.lineNumberPaint.measureText(lastLineNumber + "|");
			float newLeftPadding = lineNumberTextWidth + this.margin8Dip;

			this.setPadding(
					(int)newLeftPadding,
					(int)this.margin4Dip,
					(int)this.margin4Dip,
					(int) this.margin8Dip);
		}

		// Makes the next onDraw recompute the padding from the map it builds, which may differ
		// from this estimate.
		this.isUpdatePadding = true;
	}

	public void setSyntaxHighlighting()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Highlighting defaults to on when the preference has never been set.
		this.isOnDrawHighlighting = sp.getBoolean("prefEnableSyntaxHighlighting", true);
		logger.debug("Enabled: " + this.isOnDrawHighlighting);
	}

	@Override
	public void setTextSize(int unit, float size)
	{
		// Line numbers use 75% of the text size: a size of 16 gives 12, which is then converted to
		// pixels in the given unit.
		float lineSize = size - (size / 4);  // line number 75% size of text
		this.lineFontSizeSp = TypedValue.applyDimension(unit, lineSize, this.getResources().getDisplayMetrics());
		this.lineNumberPaint.setTextSize(this.lineFontSizeSp);
		// The new number width needs a padding update on the next draw.
		this.isUpdatePadding = true;
		super.setTextSize(unit, size);
	}
}
