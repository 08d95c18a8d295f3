/*
 * Text editor view that draws a line-number gutter and starts syntax highlighting for the visible
 * text while drawing. The constructor reads the font size, the font family and both feature
 * switches from the default shared preferences, and converts fixed dip margins to pixels. onDraw
 * first sends the visible character range to TextFormatter, but only if the visible lines have
 * moved or SetDirtyByUserInput was called. It then maps layout lines to logical line numbers,
 * draws the numbers and a separator line, and widens the left padding when the largest number gets
 * longer. setShowLineNumbers and setTextSize set a flag so that the next draw recomputes the
 * padding.
 */
package dorberix.anoclite.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.preference.PreferenceManager;

import java.util.Hashtable;

import dorberix.anoclite.formatter.TextFormatter;
import dorberix.anoclite.formatter.TextIndexInformation;
import dorberix.anoclite.utility.Constant;

public class DorberixEditor extends AppCompatEditText {
    private TextFormatter formatter;
    /**
     * When set, onDraw skips highlighting, so the editor then needs no ScrollView parent.
     */
    private boolean isDialogEditor;
    /**
     * Forces a reformat even when the visible lines are unchanged; it is cleared after each
     * formatting pass.
     */
    private boolean isDirtyByUserInput;
    /**
     * Gutter text size in pixels; onDraw also shifts each number's baseline down by a quarter of
     * it.
     */
    private float lineFontSizeSp;
    private float margin12Dip;
    private float margin2Dip;
    private float margin30Dip;
    private float margin42Dip;
    private float margin4Dip;
    private float margin6Dip;
    private float margin8Dip;
    /**
     * Requests that the next draw set the padding even if the largest line number has not changed.
     */
    private boolean isUpdatePadding;
    private boolean isShowLineNumbers;
    private boolean isOnDrawHighlighting;
    private float fontSize;
    /**
     * Visible layout line range from the last highlighting pass, compared on each draw to skip
     * reformatting when nothing moved.
     */
    private int firstLinePrev;
    private int lastLinePrev;
    /**
     * Maps layout line index to logical line number; wrapped continuation lines share the number
     * of their first line.
     */
    private Hashtable<Integer, Integer> lineNumbersMap;
    private Paint lineNumberPaint;
    /**
     * Largest line number at the last padding update; padding is set again only when this differs
     * or isUpdatePadding is set.
     */
    private int maxLineNumberPrev;
    /**
     * One Rect shared by every instance, so it is filled and read under its own lock.
     */
    private static Rect syncRect = new Rect();

    public DorberixEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.isOnDrawHighlighting = true;
        this.firstLinePrev = 0;
        this.lastLinePrev = 0;
        this.isDirtyByUserInput = false;
        this.formatter = new TextFormatter();
        this.maxLineNumberPrev = 0;
        this.isUpdatePadding = false;
        this.isShowLineNumbers = true;
        this.lineNumbersMap = new Hashtable<Integer, Integer>();
        // Margins are converted from dip to pixels once, using the display density at
        // construction.
        this.margin2Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        this.margin4Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        this.margin6Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        this.margin8Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        this.margin12Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        this.margin30Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        this.margin42Dip = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, getResources().getDisplayMetrics());
        this.isDialogEditor = false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Text size in sp from prefFontSize, falling back to Constant.DEFAULT_FONTSIZE; the gutter
        // starts at this full size.
        this.fontSize = sharedPref.getFloat("prefFontSize", Constant.DEFAULT_FONTSIZE);
        this.lineFontSizeSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.fontSize, getResources().getDisplayMetrics());
        // A prefFontFamily of 0 selects the default typeface; any other value, including the
        // fallback of 1, selects monospace.
        setTypeface(sharedPref.getInt("prefFontFamily", 1) == 0 ? Typeface.DEFAULT : Typeface.MONOSPACE);
        // The gutter always uses monospace so that padded numbers line up.
        this.lineNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.lineNumberPaint.setTextSize(this.lineFontSizeSp);
        this.lineNumberPaint.setTypeface(Typeface.MONOSPACE);
        this.lineNumberPaint.setStrokeWidth(1.0f);
        this.lineNumberPaint.setColor(Color.rgb(96, 96, 96));
        setSyntaxHighlighting();
        // Until a layout exists, setShowLineNumbers reserves gutter space for a three-digit
        // number.
        setShowLineNumbers();
    }

    /**
     * Counts logical lines by walking the layout lines and adding one for each line whose text
     * contains a newline; returns -1 while no layout exists.
     */
    private int getLastLineNumber() {
        String text = getText().toString();
        Layout layout = getLayout();
        if (layout == null) {
            return -1;
        }
        int numberOfTextLines = layout.getLineCount();
        int previousLineNumber = 0;
        int lastLineNumber = 1;
        int i = 0;
        while (i < numberOfTextLines) {
            try {
                // If the layout offsets run past the current text length, substring throws and the
                // count reached so far is returned.
                String lineText = text.substring(layout.getLineStart(i), layout.getLineEnd(i));
                previousLineNumber = lastLineNumber;
                if (lineText.contains(Constant.CHARACTER_NEWLINE)) {
                    lastLineNumber++;
                }
                i++;
            } catch (Exception e) {
                return lastLineNumber;
            }
        }
        return previousLineNumber;
    }

    /**
     * Makes the next onDraw reformat the visible range even if scrolling has not moved it.
     */
    public void SetDirtyByUserInput() {
        this.isDirtyByUserInput = true;
    }

    protected void onDraw(Canvas canvas) {
        int lastLineNumber;
        super.onDraw(canvas);
        Layout layout = getLayout();
        if (this.isShowLineNumbers || this.isOnDrawHighlighting) {
            if (layout != null) {
                if (this.isOnDrawHighlighting && !this.isDialogEditor) {
                    int firstLine;
                    // A non-dialog editor with highlighting on must sit directly in a ScrollView,
                    // or this cast throws ClassCastException.
                    ScrollView sv = (ScrollView) getParent();
                    int scrollTop = sv.getScrollY();
                    int scrollBottom = sv.getScrollY() + sv.getHeight();
                    // Starts one line above the line at the top edge, clamped to 0, so the line
                    // just above the viewport is formatted too.
                    firstLine = layout.getLineForVertical(scrollTop) - 1;
                    if (firstLine <= 0) {
                        firstLine = 0;
                    }
                    int lastLine = layout.getLineForVertical(scrollBottom);
                    // Formatting runs only when the visible range changed or the text was marked
                    // dirty, not on every frame.
                    if (!(this.firstLinePrev == firstLine && this.lastLinePrev == lastLine) || this.isDirtyByUserInput) {
                        this.firstLinePrev = firstLine;
                        this.lastLinePrev = lastLine;
                        int start = layout.getLineStart(firstLine);
                        if (start < 0) {
                            start = 0;
                        }
                        int end = layout.getLineEnd(lastLine) - 1;
                        if (end < 0) {
                            end = 0;
                        }
                        TextIndexInformation tii = new TextIndexInformation(start, end);
                        this.formatter.formatText(this, tii);
                        // The dirty flag is cleared only after formatting returns.
                        this.isDirtyByUserInput = false;
                    }
                }
                if (this.isShowLineNumbers) {
                    int top;
                    int bottom;
                    synchronized (syncRect) {
                        // getClipBounds returns false for an empty clip, and then no gutter is
                        // drawn.
                        if (!canvas.getClipBounds(syncRect)) {
                            return;
                        }
                        top = syncRect.top;
                        bottom = syncRect.bottom;
                    }
                    int numberOfTextLines = layout.getLineCount();
                    // The clip is clamped to the text's height so the separator stops at the
                    // bottom of the last line.
                    int textBottom = layout.getLineTop(numberOfTextLines);
                    if (top <= 0) {
                        top = 0;
                    }
                    if (bottom >= textBottom) {
                        bottom = textBottom;
                    }
                    String text = getText().toString();
                    // The map is rebuilt over every layout line, not only the visible ones,
                    // because a line's number depends on all the newlines above it.
                    this.lineNumbersMap.clear();
                    int previousLineNumber = 0;
                    lastLineNumber = 1;
                    int i = 0;
                    // Map each layout line to its logical line number
                    while (true) {
                        if (i >= numberOfTextLines) {
                            // After the full walk, lastLineNumber becomes the highest number
                            // assigned, which decides the gutter width; for "a\nb\nc" that is 3.
                            lastLineNumber = previousLineNumber;
                            break;
                        }
                        this.lineNumbersMap.put(i, lastLineNumber);
                        try {
                            String lineText = text.substring(layout.getLineStart(i), layout.getLineEnd(i));
                            previousLineNumber = lastLineNumber;
                            if (lineText.contains(Constant.CHARACTER_NEWLINE)) {
                                lastLineNumber++;
                            }
                            i++;
                        } catch (Exception e) {
                            // If substring fails, the map stops short and lastLineNumber keeps its
                            // running value.
                            break;
                        }
                    }
                    int visibleLine = layout.getLineForVertical(top);
                    // The +1 includes the bottom line; lines missing from the map are skipped.
                    int visibleEnd = layout.getLineForVertical(bottom) + 1;
                    previousLineNumber = -1;
                    while (visibleLine < visibleEnd) {
                        if (this.lineNumbersMap.containsKey(visibleLine)) {
                            int lineNumber = this.lineNumbersMap.get(visibleLine);
                            String lineNumberText = String.valueOf(lineNumber);
                            String padding = "";
                            int j = 0;
                            // Left-pads with spaces to the digit count of the largest number. With
                            // 120 lines, 7 becomes "  7", so the numbers right-align in the
                            // monospace gutter.
                            while (j < String.valueOf(lastLineNumber).length() - lineNumberText.length()) {
                                padding = padding + " ";
                                j++;
                            }
                            // Wrapped continuation lines repeat the previous number, so only the
                            // first layout line of each logical line is labelled.
                            if (lineNumber != previousLineNumber) {
                                float x = this.margin4Dip;
                                float dy = layout.getLineBaseline(visibleLine) + (this.lineFontSizeSp / 4.0f);
                                canvas.drawText(padding + lineNumber, x, dy, this.lineNumberPaint);
                            }
                            previousLineNumber = this.lineNumbersMap.get(visibleLine);
                        }
                        visibleLine++;
                    }
                    // The separator sits after the width of the largest number plus a bar
                    // character; the padding below leaves a further 6 dip gap (8 dip against 2
                    // dip).
                    float maxNumberWidth = this.lineNumberPaint.measureText(String.valueOf(lastLineNumber) + "|");
                    canvas.drawLine(this.margin2Dip + maxNumberWidth, top + this.margin4Dip, this.margin2Dip + maxNumberWidth, bottom, this.lineNumberPaint);
                    // setPadding requests a new layout, so it runs only when the largest number
                    // changes or an update is pending.
                    if (this.maxLineNumberPrev != lastLineNumber || this.isUpdatePadding) {
                        setPadding((int) (this.margin8Dip + maxNumberWidth), (int) this.margin4Dip, (int) this.margin4Dip, (int) this.margin8Dip);
                        this.maxLineNumberPrev = lastLineNumber;
                        this.isUpdatePadding = false;
                    }
                }
            }
        }
    }

    /**
     * Turns off onDraw highlighting for this editor; no shown method turns it back on.
     */
    public void setDialogEditor() {
        this.isDialogEditor = true;
    }

    public void setEditorText(String text) {
        setText(text);
        requestFocus();
        setSelection(0);
    }

    /**
     * Rereads prefEnableLineNumbers and sets the padding at once: a 6 dip left margin when the
     * numbers are off, otherwise the gutter width plus 8 dip. Either way isUpdatePadding is set,
     * so the next draw sets the padding again from the real line count.
     */
    public void setShowLineNumbers() {
        int lastLineNumber;
        this.isShowLineNumbers = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("prefEnableLineNumbers", true);
        if (!this.isShowLineNumbers) {
            setPadding((int) this.margin6Dip, (int) this.margin4Dip, (int) this.margin4Dip, (int) this.margin8Dip);
        } else {
            lastLineNumber = getLastLineNumber();
            float maxNumberWidth;
            if (lastLineNumber == -1) {
                maxNumberWidth = this.lineNumberPaint.measureText("100|");
            } else {
                maxNumberWidth = this.lineNumberPaint.measureText(String.valueOf(lastLineNumber) + "|");
            }
            setPadding((int) (this.margin8Dip + maxNumberWidth), (int) this.margin4Dip, (int) this.margin4Dip, (int) this.margin8Dip);
        }
        this.isUpdatePadding = true;
    }

    /**
     * Rereads prefEnableSyntaxHighlighting; the new value takes effect on the next draw.
     */
    public void setSyntaxHighlighting() {
        this.isOnDrawHighlighting = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("prefEnableSyntaxHighlighting", true);
    }

    public void setTextSize(int unit, float size) {
        // The gutter uses three quarters of the requested size in the given unit, so 16 sp gives
        // 12 sp for the numbers, while super applies the full size to the text.
        this.lineFontSizeSp = TypedValue.applyDimension(unit, size - (size / 4.0f), getResources().getDisplayMetrics());
        this.lineNumberPaint.setTextSize(this.lineFontSizeSp);
        this.isUpdatePadding = true;
        super.setTextSize(unit, size);
    }
}
