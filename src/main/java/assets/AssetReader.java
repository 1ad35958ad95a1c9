/*
 * Reads a named asset as one string, dropping line breaks, so "a\nb" gives "ab". An empty name, an
 * empty asset or an IOException all return "0", which callers cannot tell apart from an asset
 * holding "0".
 */
package assets;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetReader {

    public static String readAssetFile(Context context, String name) {
        String result = "";
        try {
            // A null name throws NullPointerException here, and the IOException catch does not
            // handle it.
            if (!name.equals("")) {
                InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(name));
                BufferedReader bufReader = new BufferedReader(inputReader);
                String line = "";
                while ((line = bufReader.readLine()) != null)
                    result += line;
                bufReader.close();
                if (result.equals(""))
                    result = "0";
            } else
                result = "0";
        } catch (IOException e) {
            e.printStackTrace();
            result = "0";
        }
        return result;
    }

}
