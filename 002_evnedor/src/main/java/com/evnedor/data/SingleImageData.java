package com.evnedor.data;

import com.evnedor.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Содержит информацию об одном изображении.
 * Изображение характеризуется следующими данными:
 * <ol>
 * <li>Путь до файла, от которого зависят параметры изображения, такие как ширина, высота, размер и т.д</li>
 * <li>Короткая ссылка на загруженный файл</li>
 * <li>Тэги, прикрепленные к изображению - набор слов, по которым находится файл</li>
 * <li>Все остальные его свойства</li>
 * </ol>
 *
 */
public class SingleImageData implements Serializable {
  
  /** Номер сервера на который будет загружен файл. */
  public final static transient String firstServer = "01";
  
  /** Последняя версия генератора превью */
  public final static transient int currentPreviewGeneration = 2;
  
  /**
   * Сервер, на который загружается изображение.
   */
  private String server;
  
  /**
   * Путь до локального файла изображения
   */
  private String localImageSrc;
  
  /**
   * Описание изображения.
   */
  private String description;
  
  /**
   * Путь до превью изображения.
   */
  private String localImagePreviewSrc;
  
  /**
   * Поколение генератора превью ( для последующего обновления превью ).
   */
  private Integer previewGeneration;
  
  /**
   * Короткая ссылка на загруженный файл.
   */
  private String shortLink;
  
  /**
   * Формат исходного изображения.
   */
  private String imageFormat;
  
  /**
   * Дата загрузки изображения на сервер.
   */
  private Long uploadDate;
  
  /**
   * Уникальный идентификатор пользователя.
   */
  private String ruid;
  
  /**
   * Тэги, по которым будет происходить поиск изображений.
   */
  private List<Tag> tags;
  
  /**
   * Запретить удаление изображения.
   */
  private Boolean deleteProtect;
  
  /**
   * Изображение видно только владельцу.
   */
  private Boolean privateImage;
  
  /**
   * Идентификатор загруженного файла на сервере.
   */
  private String uploadedImageId;
  
  /**
   * No local file: the format defaults to ".png" and no id is set.
   */
  public SingleImageData () {
    this ( null );
  }
  
  public SingleImageData ( final String localImageSrc ) {
    this ( localImageSrc, null );
  }
  
  /**
   * Every object starts with an empty tag list, both flags false, server firstServer, and no ruid
   * or upload date.
   */
  public SingleImageData ( final String localImageSrc, final String uploadedImageId ) {
    tags = new ArrayList<Tag> ();
    deleteProtect = false;
    privateImage = false;
    server = firstServer;
    // The format comes from the local file's extension. Without a file, ".png" is used.
    imageFormat = localImageSrc != null ? Utils.getFileExt ( localImageSrc, true ) : ".png";
    this.localImageSrc = localImageSrc;
    ruid = null;
    this.uploadedImageId = uploadedImageId;
    uploadDate = null;
  }
  
  public String getServer () {
    // Null can arrive through setServer or deserialization. It is read as firstServer and then
    // stored.
    if ( server == null ) {
      server = firstServer;
    }
    return server;
  }
  
  public void setServer ( final String server ) {
    this.server = server;
  }
  
  public String getLocalImageSrc () {
    return localImageSrc;
  }
  
  public void setLocalImageSrc ( final String localImageSrc ) {
    this.localImageSrc = localImageSrc;
  }
  
  public String getDescription () {
    return description;
  }
  
  public void setDescription ( final String description ) {
    this.description = description;
  }
  
  public String getLocalImagePreviewSrc () {
    return localImagePreviewSrc;
  }
  
  public void setLocalImagePreviewSrc ( final String localImagePreviewSrc ) {
    this.localImagePreviewSrc = localImagePreviewSrc;
  }
  
  public Integer getPreviewGeneration () {
    if ( previewGeneration == null ) {
      // A missing generation reads as 0, which is lower than currentPreviewGeneration (2).
      previewGeneration = 0;
    }
    return previewGeneration;
  }
  
  public void setPreviewGeneration ( final Integer previewGeneration ) {
    this.previewGeneration = previewGeneration;
  }
  
  public String getUploadedImageId () {
    return uploadedImageId;
  }
  
  public void setUploadedImageId ( final String uploadedImageId ) {
    this.uploadedImageId = uploadedImageId;
  }
  
  public String getShortLink () {
    return shortLink;
  }
  
  public void setShortLink ( final String shortLink ) {
    this.shortLink = shortLink;
  }
  
  public String getImageFormat () {
    // Stored back in lower case, so later reads and serialization see the same value. A null
    // format throws NullPointerException here.
    imageFormat = imageFormat.toLowerCase ();
    return imageFormat;
  }
  
  public void setImageFormat ( final String imageFormat ) {
    // Lower-cased on write, e.g. "PNG" becomes "png". A null argument throws NullPointerException.
    this.imageFormat = imageFormat.toLowerCase ();
  }
  
  public Long getUploadDate () {
    return uploadDate;
  }
  
  public void setUploadDate ( final Long uploadDate ) {
    this.uploadDate = uploadDate;
  }
  
  public String getRuid () {
    return ruid;
  }
  
  public void setRuid ( final String ruid ) {
    this.ruid = ruid;
  }
  
  public List<Tag> getTags () {
    return tags;
  }
  
  public void setTags ( final List<Tag> tags ) {
    this.tags = tags;
  }
  
  /**
   * Returns the wrapper, which is null if setDeleteProtect(null) was called.
   */
  public Boolean isDeleteProtect () {
    return deleteProtect;
  }
  
  public void setDeleteProtect ( final Boolean deleteProtect ) {
    this.deleteProtect = deleteProtect;
  }
  
  /**
   * Returns the wrapper, which is null if setPrivateImage(null) was called.
   */
  public Boolean isPrivateImage () {
    return privateImage;
  }
  
  public void setPrivateImage ( final Boolean privateImage ) {
    this.privateImage = privateImage;
  }
  
  /**
   * Equality holds only when both uploaded image ids are non-null and equal. An object without an
   * id is not equal even to itself, so list remove and contains never find it.
   */
  @Override
  public boolean equals ( final Object obj ) {
    // Сравнение по идентификатору загруженного файла
    if ( !( obj instanceof SingleImageData ) ) {
      return false;
    }
    final SingleImageData imageData = ( SingleImageData ) obj;
    return getUploadedImageId () != null && imageData.getUploadedImageId () != null &&
            getUploadedImageId ().equals ( imageData.getUploadedImageId () );
  }
  
}
