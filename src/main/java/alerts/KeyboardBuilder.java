/*
 * Builds an on-screen keyboard of Button views that types into an EditText. createKeyboardView
 * creates the root layout and two Ref.BooleanRef holders, shift and symbols, whose element fields act
 * as the shift and symbol flags. Any key that changes a flag calls buildKeyRows again, which clears
 * the root and recreates every row so labels and colours match the new state. Character keys
 * capture the character current at build time, so a key's label and its inserted character always
 * agree.
 */
package alerts;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class KeyboardBuilder {
    public static final KeyboardBuilder INSTANCE = new KeyboardBuilder();
    /**
     * Both layouts share the digit row, so switching modes leaves the top row unchanged.
     */
    public static final List<String> letterRows = CollectionsKt.listOf(new String[]{"1234567890", "qwertyuiop", "asdfghjkl\u00e7", "zxcvbnm"});
    public static final List<String> symbolRows = CollectionsKt.listOf(new String[]{"1234567890", "@#$%&*-+=_", "!?.,;:/()'", "\"[]{}<>~^"});

    public static Unit typeCharacter(EditText campo, char ch, Ref.BooleanRef shift, LinearLayout parent, Ref.BooleanRef symbols, Context ctx) {
        return insertCharacter(campo, ch, shift, parent, symbols, ctx);
    }

    public final LinearLayout createKeyboardView(Context ctx, EditText campo) {
        LinearLayout root = new LinearLayout(ctx);

        root.setOrientation(LinearLayout.VERTICAL);

        root.setPadding(8, 16, 8, 0);

        // Every key action of this keyboard shares these two holders, so all rows read and change
        // the same state.
        Ref.BooleanRef shift = new Ref.BooleanRef();

        Ref.BooleanRef symbols = new Ref.BooleanRef();

        buildKeyRows(root, symbols, ctx, shift, campo);

        return root;
    }

    public static final void buildKeyRows(final LinearLayout parent, final Ref.BooleanRef symbols, final Context ctx, final Ref.BooleanRef shift, final EditText campo) {

        List<String> rows;
        // Old rows are removed first; otherwise each rebuild would add a second keyboard below the
        // first.
        parent.removeAllViews();
        if (symbols.element) {
            rows = symbolRows;
        } else {
            rows = letterRows;
        }

        int idx = 0;

        for (String row : rows) {

            LinearLayout line = new LinearLayout(ctx);

            line.setOrientation(LinearLayout.HORIZONTAL);

            line.setGravity(Gravity.CENTER);

            // Only in letter mode does the row whose idx equals CollectionsKt.getLastIndex(rows)
            // get a shift key in front. Its arrow glyph and blue #2563EB background show that shift
            // is on.
            if (idx == CollectionsKt.getLastIndex(rows) && !symbols.element) {
                line.addView(createKey(ctx, shift.element ? "\u2b06" : "\u21e7", 1.5f, shift.element ? "#2563EB" : "#334155", () -> {
                    return toggleShift(shift, parent, symbols, ctx, campo);
                }));
            }


            for (int i = 0; i < row.length(); i++) {
                char chBase = row.charAt(i);
                char ch = chBase;
                // Shift changes letters only: Character.toUpperCase leaves digits as they are and
                // turns ç into Ç.
                if (shift.element && !symbols.element) {
                    ch = Character.toUpperCase(chBase);
                }

                line.addView(createKeyWithDefaults(ctx, String.valueOf(ch), 0.0f, null, new CharKeyAction(campo, ch, shift, parent, symbols, ctx), 12, null));
            }


            // The same row ends with backspace in both modes.
            if (idx == CollectionsKt.getLastIndex(rows)) {
                line.addView(createKey(ctx, "\u232b", 1.5f, "#334155", () -> {
                    return deleteCharacter(campo);
                }));
            }

            // Each row spans the full width and wraps its height.
            parent.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            idx++;
        }


        LinearLayout lastRow = new LinearLayout(ctx);

        lastRow.setOrientation(LinearLayout.HORIZONTAL);

        lastRow.setGravity(Gravity.CENTER);

        // The mode key reads "ABC" in symbol mode and "?123" in letter mode.
        lastRow.addView(createKey(ctx, symbols.element ? "ABC" : "?123", 1.5f, "#334155", () -> {
            return toggleSymbols(symbols, shift, parent, ctx, campo);
        }));


        // Weights 1.5, 4 and 1 split the bottom row, so space takes 4 of 6.5 parts, about 62%.
        lastRow.addView(createKeyWithDefaults(ctx, "espa\u00e7o", 4.0f, null, () -> {
            return insertSpace(campo);
        }, 8, null));

        lastRow.addView(createKeyWithDefaults(ctx, ".", 1.0f, null, () -> {
            return insertDot(campo);
        }, 8, null));


        parent.addView(lastRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Flips shift and rebuilds so the letter keys change case.
     */
    public static final Unit toggleShift(Ref.BooleanRef shift, LinearLayout parent, Ref.BooleanRef symbols, Context ctx, EditText campo) {

        shift.element = !shift.element;

        buildKeyRows(parent, symbols, ctx, shift, campo);
        return Unit.INSTANCE;
    }

    public static final Unit insertCharacter(EditText campo, char ch, Ref.BooleanRef shift, LinearLayout parent, Ref.BooleanRef symbols, Context ctx) {

        campo.append(String.valueOf(ch));

        // Shift lasts for one character: it is cleared and the rows are rebuilt after typing.
        if (shift.element) {

            shift.element = false;

            buildKeyRows(parent, symbols, ctx, shift, campo);
        }


        return Unit.INSTANCE;
    }

    public static final Unit deleteCharacter(EditText campo) {

        Editable text = campo.getText();


        // On empty text nothing is deleted.
        if (text.length() > 0) {
            text.delete(text.length() - 1, text.length());
        }


        return Unit.INSTANCE;
    }

    public static final Unit toggleSymbols(Ref.BooleanRef symbols, Ref.BooleanRef shift, LinearLayout parent, Context ctx, EditText campo) {

        symbols.element = !symbols.element;

        // Switching modes always drops shift, so letters come back in lower case.
        shift.element = false;

        buildKeyRows(parent, symbols, ctx, shift, campo);
        return Unit.INSTANCE;
    }

    public static final Unit insertSpace(EditText campo) {

        campo.append(" ");
        return Unit.INSTANCE;
    }

    public static final Unit insertDot(EditText campo) {

        campo.append(".");
        return Unit.INSTANCE;
    }

    /**
     * Keys get width 0 plus a weight, so a row splits its width by weight. Ten weight-1 keys get a
     * tenth each, and the letter row with shift and backspace also totals 1.5 + 7 + 1.5 = 10.
     * Height is fixed at 120.
     */
    public static final Button createKey(Context ctx, String label, float weight, String cor, final Function0 action) {
        Button btn = new Button(ctx);

        btn.setText(label);

        btn.setAllCaps(false);

        btn.setTextSize(17.0f);

        btn.setTextColor(Color.WHITE);

        btn.setBackgroundColor(Color.parseColor(cor));

        btn.setPadding(0, 0, 0, 0);

        btn.setMinWidth(0);

        btn.setMinimumWidth(0);

        // Not focusable, so tapping a key does not take focus away from the field.
        btn.setFocusable(false);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 120, weight);
        lp.setMargins(4, 4, 4, 4);
        btn.setLayoutParams(lp);
        btn.setOnClickListener((v) -> {
            invokeAction(action, v);
        });

        return btn;
    }

    // Bit 4 of the mask selects the default weight, bit 8 the default colour.
    public static Button createKeyWithDefaults(Context ctx, String label, float weight, String cor, Function0 action, int mask, Object unused) {
        // Character keys pass mask 12 and get weight 1.0 and "#1E293B". Space and dot pass mask 8,
        // so they keep weights 4.0 and 1.0 and take only the colour.
        return createKey(ctx, label, (mask & 4) != 0 ? 1.0f : weight, (mask & 8) != 0 ? "#1E293B" : cor, action);
    }

    public static final void invokeAction(Function0 onTap, View it) {
        onTap.invoke();
    }
}
