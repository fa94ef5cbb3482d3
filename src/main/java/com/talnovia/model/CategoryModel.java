/*
 * Plain holder that pairs a category's id with its display name; both stay strings and nothing
 * checks them.
 */
package com.talnovia.model;

/**
 * A product category from categorylist.php.
 */
public class CategoryModel {

    private String categoryId;
    private String categoryName;

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }
}
