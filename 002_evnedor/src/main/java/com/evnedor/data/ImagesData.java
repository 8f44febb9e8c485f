/*
 * Holds one user's image records and saved tag ids in two lists; the data manager loads it from
 * XML and saves it back, and edits it through the add and remove methods here.
 */
package com.evnedor.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Представление информации об изображениях, загруженных пользователем с определенным ruid.
 * Данные об изображениях хранятся в списке {@link #imagesData}.
 *
 */
public class ImagesData implements Serializable {
  
  /**
   * Информация об изображениях пользователя.
   */
  private List<SingleImageData> imagesData;
  
  /**
   * Сохраненные пользователем тэги для дальнейшего использования.
   */
  private List<Integer> selectedTags;
  
  public ImagesData () {
    imagesData = new ArrayList<SingleImageData> ();
    selectedTags = new ArrayList<Integer> ();
  }
  
  public ImagesData ( final List<SingleImageData> imagesData, final List<Integer> selectedTags ) {
    this.imagesData = imagesData;
    this.selectedTags = selectedTags;
  }
  
  public List<SingleImageData> getImagesData () {
    return imagesData;
  }
  
  public void setImagesData ( final List<SingleImageData> imagesData ) {
    this.imagesData = imagesData;
  }
  
  public void addImageData ( final SingleImageData imageData ) {
    imagesData.add ( imageData );
  }
  
  public void addImagesData ( final List<SingleImageData> imagesData ) {
    this.imagesData.addAll ( imagesData );
  }
  
  /**
   * Matching uses SingleImageData.equals, which compares only non-null uploaded image ids, so a
   * record whose id is null is never removed, even when the same object is passed.
   */
  public void removeImageData ( final SingleImageData imageData ) {
    imagesData.remove ( imageData );
  }
  
  public void removeImagesData ( final List<SingleImageData> imagesData ) {
    this.imagesData.removeAll ( imagesData );
  }
  
  /**
   * A null list, left by the two-argument constructor or the setter, is replaced with an empty
   * one, so callers can add to the result directly.
   */
  public List<Integer> getSelectedTags () {
    if ( selectedTags == null ) {
      selectedTags = new ArrayList<Integer> ();
    }
    return selectedTags;
  }
  
  public void setSelectedTags ( final List<Integer> selectedTags ) {
    this.selectedTags = selectedTags;
  }
  
  public int size () {
    return imagesData.size ();
  }
  
}
