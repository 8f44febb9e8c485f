package com.evnedor.data;

import java.io.Serializable;

/**
 * Тэг пользователя: идентификатор на сервере, имя и вес (число картинок с этим тэгом).
 */
public class Tag implements Serializable {

  private Integer id;
  private String tag;
  private int weight;

  public Tag ( final int id, final String tag, final int weight ) {
    this.id = id;
    this.tag = tag;
    this.weight = weight;
  }

  public Integer getId () {
    return id;
  }

  public String getTag () {
    return tag;
  }

  public int getWeight () {
    return weight;
  }

  /**
   * Тэги равны при равных идентификаторах.
   */
  @Override
  public boolean equals ( final Object obj ) {
    return obj instanceof Tag && id != null && id.equals ( ( ( Tag ) obj ).getId () );
  }

  @Override
  public int hashCode () {
    return id != null ? id.hashCode () : 0;
  }

}
