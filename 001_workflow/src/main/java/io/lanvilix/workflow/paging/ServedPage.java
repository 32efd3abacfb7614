package io.lanvilix.workflow.paging;

/**
 * La página que se <b>sirve</b>: el tamaño pedido, o todo (como mínimo 1) si no se pide
 * uno positivo ({@link #size}), y el número ya recortado para no caer nunca más allá del
 * final ({@link #number}; el vacío sirve la página 0).
 */
public record ServedPage(int number, int size) {

    public static ServedPage of(int requestedPage, int requestedSize, long total) {
        // A non-positive requested size serves everything at once. The total is clamped to int and
        // to at least 1, so the division below never divides by zero, even when the total is 0.
        int size = requestedSize > 0
                ? requestedSize
                : (int) Math.max(1, Math.min(total, Integer.MAX_VALUE));
        // Example: a total of 25 with size 10 gives lastPage 2, so a request for page 7 serves
        // page 2 and a request for page -1 serves page 0.
        int lastPage = total == 0 ? 0 : (int) ((total - 1) / size);
        return new ServedPage(Math.min(Math.max(requestedPage, 0), lastPage), size);
    }

    /** La posición del primer elemento servido. */
    public long offset() {
        // Widen to long before multiplying so that a large page number times the size cannot
        // overflow int.
        return (long) number * size;
    }
}
