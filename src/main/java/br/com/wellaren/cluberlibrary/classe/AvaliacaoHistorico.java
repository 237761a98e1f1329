/*
 * Groups a rating summary with a list of individual comments. Notas holds a stored average and a
 * count for each score from 1 to 5, and ComentarioNota pairs a score with its text. Both nested
 * types are inner classes, so each instance is tied to an enclosing AvaliacaoHistorico.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.util.List;

public class AvaliacaoHistorico {
    private Notas QtdNotas;
    private List<ComentarioNota> lstComentarioNota;

    public Notas getQtdNotas() {
        return QtdNotas;
    }

    public List<ComentarioNota> getLstComentarioNota() {
        return lstComentarioNota;
    }

    public class Notas {
        private double NotaMedia;
        private int QtdNota1;
        private int QtdNota2;
        private int QtdNota3;
        private int QtdNota4;
        private int QtdNota5;

        public double getNotaMedia() {
            return NotaMedia;
        }

        public int getQtdNota1() {
            return QtdNota1;
        }

        public int getQtdNota2() {
            return QtdNota2;
        }

        public int getQtdNota3() {
            return QtdNota3;
        }

        public int getQtdNota4() {
            return QtdNota4;
        }

        public int getQtdNota5() {
            return QtdNota5;
        }

        /**
         * Sums the five counts, so counts of 1, 0, 2, 3 and 4 give 10; NotaMedia is read as
         * stored, not derived from these counts.
         */
        public int getQtdTotal() {
            return (QtdNota1 + QtdNota2 + QtdNota3 + QtdNota4 + QtdNota5);
        }
    }

    public class ComentarioNota {
        private int Nota;
        private String Comentario;

        public int getNota() {
            return Nota;
        }

        public String getComentario() {
            return Comentario;
        }
    }
}
