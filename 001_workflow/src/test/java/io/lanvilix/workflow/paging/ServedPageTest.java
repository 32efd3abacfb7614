/*
 * Pins how ServedPage.of(page, size, total) clamps the page number, handles a size of zero or
 * less, and computes the offset as a long.
 */
package io.lanvilix.workflow.paging;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ServedPageTest {

    @Test
    void clampsThePageIntoRange() {
        // Page 7 of size 10 over 25 items lies past the last page, index 2, so it is clamped to 2
        // with offset 20. A negative page or a total of 0 gives page 0.
        assertThat(ServedPage.of(7, 10, 25)).isEqualTo(new ServedPage(2, 10));
        assertThat(ServedPage.of(7, 10, 25).offset()).isEqualTo(20);
        assertThat(ServedPage.of(-1, 10, 25)).isEqualTo(new ServedPage(0, 10));
        assertThat(ServedPage.of(3, 10, 0)).isEqualTo(new ServedPage(0, 10));
    }

    @Test
    void aSizeOfZeroOrLessServesEverything() {
        // A size of zero or less serves everything on one page. The size becomes the total, or 1
        // when the total is 0.
        assertThat(ServedPage.of(3, 0, 25)).isEqualTo(new ServedPage(0, 25));
        assertThat(ServedPage.of(0, -1, 0)).isEqualTo(new ServedPage(0, 1));
    }

    @Test
    void offsetDoesNotOverflow() {
        // 300,000,000 times 10 exceeds the int range, so only long arithmetic reaches
        // 3,000,000,000.
        assertThat(ServedPage.of(300_000_000, 10, 10_000_000_000L).offset()).isEqualTo(3_000_000_000L);
    }
}
