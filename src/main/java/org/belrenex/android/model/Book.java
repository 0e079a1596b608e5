/*
 * Plain data holder for a book, extending ContentItem. It holds a title, an author, a difficulty,
 * a set of product categories and an icon image. All fields start null and are set only through
 * the setters, with no checks.
 */
package org.belrenex.android.model;

import java.util.Set;

public class Book extends ContentItem {

    private String                  title;
    private String                  author;
    /**
     * The difficulty is kept both as an identifier and as an object. Each setter changes only its
     * own field, so the two are not kept in step here.
     */
    private Long                    difficultyRef;
    private Difficulty              difficulty;
    private Set<ProductCategory>    categories;
    private ProductImage            icon;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Long getDifficultyRef() {
        return difficultyRef;
    }

    public void setDifficultyRef(Long difficultyRef) {
        this.difficultyRef = difficultyRef;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public Set<ProductCategory> getCategories() {
        return categories;
    }

    public void setCategories(Set<ProductCategory> categories) {
        this.categories = categories;
    }

    public ProductImage getIcon() {
        return icon;
    }

    public void setIcon(ProductImage icon) {
        this.icon = icon;
    }
}
