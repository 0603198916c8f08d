/*
 * Stand-in for the augmented-reality camera view (org.mixare.MixView) that openAugmentedReality
 * starts by class name; the AR engine isn't served by any registry. It takes the intent's extras
 * and shows the titles of the points of interest.
 */
package org.mixare;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

public class MixView extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JsonArray results = JsonObject.readFrom(getIntent().getStringExtra("pointsOfInterest")).get("results").asArray();
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < results.size(); index++) {
            JsonValue title = results.get(index).asObject().get("title");
            titles.add(title.isString() ? title.asString() : "");
        }

        TextView textView = new TextView(this);
        textView.setText(TextUtils.join("\n", titles));
        setContentView(textView);
    }
}
