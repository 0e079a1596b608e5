/*
 * Base model entity holding a nullable Long id, readable package-wide.
 */
package org.belrenex.android.model;

public abstract class BaseEntity {

    Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
