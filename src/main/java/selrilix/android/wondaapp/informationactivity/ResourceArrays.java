/*
 * Static helpers that turn array resources into the arrays InformationActivity reads: resource ids
 * from a typed array, and ChangeMode values from a string array.
 */
package selrilix.android.wondaapp.informationactivity;

import android.content.Context;
import android.content.res.TypedArray;

public class ResourceArrays
{
    public static int[] getResourceIds(Context context, int p_resourceId)
    {
        // The TypedArray is recycled after reading, so it cannot be used after this method.
        TypedArray a = context.getResources().obtainTypedArray(p_resourceId);
        int[] ints = new int[a.length()];
        for (int i = 0; i < a.length(); i++)
        {
            // An entry that is not a resource reference yields -1.
            ints[i] = a.getResourceId(i, -1);
        }
        a.recycle();
        return ints;
    }

    public static InformationActivity.ChangeMode[] getChangeModes(Context context, int p_resourceId)
    {
        String[] modeStrings = context.getResources().getStringArray(p_resourceId);
        InformationActivity.ChangeMode[] modes = new InformationActivity.ChangeMode[modeStrings.length];
        for (int i = 0; i < modeStrings.length; i++)
        {
            try
            {
                // valueOf needs the exact constant name. "NOT_CHANGEABLE" matches, but
                // "not_changeable" or a null entry falls back to CHANGEABLE_INVISIBLE.
                modes[i] = InformationActivity.ChangeMode.valueOf(modeStrings[i]);
            }
            catch (IllegalArgumentException | NullPointerException e)
            {
                modes[i] = InformationActivity.ChangeMode.CHANGEABLE_INVISIBLE;
            }
        }
        return modes;
    }
}
