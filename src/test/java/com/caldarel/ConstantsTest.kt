/*
 * Checks daysUntilExpiry around today: 0 for today, 1 for tomorrow and -1 for yesterday. Each date
 * comes from LocalDate.toString, the ISO form that LocalDate.parse reads back.
 */
package com.caldarel

import com.caldarel.Utility.Constants
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

class ConstantsTest {
    @Test
    fun daysUntilExpiryCountsWholeDaysAndGoesNegativeOncePast() {
        val today = LocalDate.now()
        assertEquals(0L, Constants.daysUntilExpiry(today.toString()))
        assertEquals(1L, Constants.daysUntilExpiry(today.plusDays(1).toString()))
        assertEquals(-1L, Constants.daysUntilExpiry(today.minusDays(1).toString()))
    }
}
