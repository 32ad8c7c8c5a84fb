/*
 * Plain holder of five public, mutable string fields that its single constructor sets together: an
 * id, a name, vId, vend and an image URL.
 */
package com.example.myapplication;

public class Article {

    public String id;
    public String name;
    public String vId;
    public String vend;

    public String imageUrl;

    public Article(String id, String name, String vId, String vend, String imageUrl) {
        this.id = id;
        this.name = name;
        this.vId = vId;
        this.vend = vend;
        this.imageUrl = imageUrl;
    }
}
