package br.com.wellaren.cluberlibrary.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A third-party licence shown in the about screen: the arrays license_name, license_text and
 * license_link of the resources hold one entry each, in the same order.
 */
public class License {
    private final String name;
    private final String text;
    private final String link;

    public License(String name, String text, String link) {
        this.name = name;
        this.text = text;
        this.link = link;
    }

    public static List<License> createList(Resources resources) {
        String[] names = resources.getStringArray(R.array.license_name);
        String[] texts = resources.getStringArray(R.array.license_text);
        String[] links = resources.getStringArray(R.array.license_link);
        List<License> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            list.add(new License(names[i], texts[i], links[i]));
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }
}
