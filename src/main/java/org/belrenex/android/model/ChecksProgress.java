/*
 * Statistic subtype carrying two nullable counts, total checks and checks done, with no validation
 * between them.
 */
package org.belrenex.android.model;

public class ChecksProgress extends Statistic {

    private Integer checksTotal;
    private Integer checksDone;

    public Integer getChecksTotal() {
        return checksTotal;
    }

    public void setChecksTotal(Integer checksTotal) {
        this.checksTotal = checksTotal;
    }

    public Integer getChecksDone() {
        return checksDone;
    }

    public void setChecksDone(Integer checksDone) {
        this.checksDone = checksDone;
    }
}
