/*
 * Pairs an integer id with display text; the static factories stamp the id from the nested
 * constant holder, so isButtonAdd can later tell a "new" entry from a section or an ordinary item.
 */
package br.com.wellaren.cluberlibrary.generic;

public class GenericObject {

    private int id;
    private String text;

    public GenericObject(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public static GenericObject createButtonNew(String text) {
        return new GenericObject(GenericObjectID.NEW, text);
    }

    /**
     * Only id 1 counts here, so objects built with the constants 11 or 12 return false.
     */
    public boolean isButtonAdd() {
        return id == GenericObjectID.NEW;
    }

    public static GenericObject createSection(String text) {
        return new GenericObject(GenericObjectID.SECTION, text);
    }

    public static class GenericObjectID {
        public static final int NEW = 1;
        public static final int NEW_CARTAO_CREDITO = 11;
        public static final int NEW_CARTAO_DEBITO = 12;

        public static final int SECTION = 2;

    }
}
