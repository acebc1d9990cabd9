/*
 * The tap action of one character key: invoke types the character through
 * KeyboardBuilder.typeCharacter with the field, the shared shift and symbols holders and the parent
 * layout captured when the key was built.
 */
package alerts;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class CharKeyAction implements Function0<Unit> {
    public final EditText campo;
    public final char ch;
    public final Ref.BooleanRef shift;
    public final LinearLayout parent;
    public final Ref.BooleanRef symbols;
    public final Context ctx;

    public CharKeyAction(EditText campo, char ch, Ref.BooleanRef shift, LinearLayout parent, Ref.BooleanRef symbols, Context ctx) {
        this.campo = campo;
        this.ch = ch;
        this.shift = shift;
        this.parent = parent;
        this.symbols = symbols;
        this.ctx = ctx;
    }

    @Override
    public Unit invoke() {
        return KeyboardBuilder.typeCharacter(campo, ch, shift, parent, symbols, ctx);
    }
}
