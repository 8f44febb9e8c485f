package com.evnedor.data;

import com.evnedor.ImageUploader;
import com.evnedor.settings.SettingsDialog;
import com.evnedor.utils.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Управление информацией об изображениях, хранимой в файле.
 * Изменение информации об изображении в результате какого-либо события
 * вызывает оповещение об этом всех заинтересованных объектов.
 *
 */
public class DataManager {
  
  /**
   * Listeners may be added or removed from any thread, also from inside dataChanged: a running
   * notification goes on over the list as it was when it began.
   */
  private static final List<DataListener> listeners = new CopyOnWriteArrayList<DataListener>();
  
  /**
   * Null means "not loaded yet". getImagesData loads the data lazily from the current user's file.
   */
  private static ImagesData imagesData = null;
  private static List<Tag> userTags = null;
  
  /**
   * Очистка данных о всех изображениях.
   */
  public static void clearImagesData () {
    // The next getImagesData call rereads the file and notifies listeners again.
    imagesData = null;
  }
  
  /**
   * Получение данных о всех изображениях.
   * Информация о всех изображениях загружается только в случае первого обращения к ней,
   * затем она хранится в памяти.
   *
   * @return данные о всех изображениях
   */
  public static ImagesData getImagesData () {
    if ( imagesData == null ) {
      // The load also fires dataChanged, so the first access notifies listeners before it returns.
      imagesData = loadImagesData ();
    }
    return imagesData;
  }
  
  /**
   * Установка данных об изображениях вручную, например, при импорте из файла.
   *
   * @param imagesData список информации об изображениях для установки
   */
  public static void setImagesData ( ImagesData imagesData ) {
    DataManager.imagesData = imagesData;
  }
  
  /**
   * Получение списка всех тэгов.
   *
   * @return список всех тэгов
   */
  public static List<Tag> getUserTags () {
    return userTags;
  }
  
  /**
   * Установка списка тэгов вручную.
   *
   * @param userTags список тэгов для установки
   */
  public static void setUserTags ( List<Tag> userTags ) {
    DataManager.userTags = userTags;
  }
  
  /**
   * Загрузка информации об изображении из соответствующего файла в папке с настройками.
   * Файл определяется по идентификатору пользователя
   *
   * @return список информации об изображениях
   */
  private static ImagesData loadImagesData () {
    ImagesData data;
    final File dataFolder = Utils.getSettingsDir ();
    final File dataFile = new File ( dataFolder, getDataFile () );
    if ( dataFile.exists () ) {
      try ( final FileReader reader = new FileReader ( dataFile ) ) {
        data = ( ImagesData ) Utils.getXStream ().fromXML ( reader );
        // Any failure while reading or checking falls back to an empty data set instead of
        // propagating. The file on disk stays as it is until the next save.
        Utils.checkImagesData ( data );
      } catch ( Throwable e ) {
        e.printStackTrace ();
        data = new ImagesData ();
      }
    } else {
      data = new ImagesData ();
    }
    // Listeners are told before the field is assigned. They should use the argument, because
    // calling getImagesData here would see null and start another load.
    fireDataChanged ( data );
    return data;
  }
  
  /**
   * Сохранение информации об изображении в соответствующий файл в папке с настройками.
   * Файл определяется по идентификатору пользователя.
   */
  public static synchronized void saveImagesData () {
    final File dataFolder = Utils.getSettingsDir ();
    if ( !dataFolder.exists () ) {
      dataFolder.mkdirs ();
    }
    final File dataFile = new File ( dataFolder, getDataFile () );
    try {
      // With nothing in memory this loads from the file first, so saving writes back what was
      // read.
      final ImagesData imagesData = getImagesData ();
      Utils.checkImagesData ( imagesData );
      try ( final FileWriter writer = new FileWriter ( dataFile ) ) {
        Utils.getXStream ().toXML ( imagesData, writer );
      }
    } catch ( final Throwable e ) {
      ImageUploader.showErrorDialog ( "data.save.error", "<html>Не удалось сохранить данные о картинках:<br>" + e.getMessage () + "</html>" );
    }
  }
  
  /**
   * Получение имени файла по идентификатору пользователя.
   * Имя файла задается как ruid.xml
   *
   * @return имя файла с данными пользователя
   */
  private static String getDataFile () {
    // The file name follows the current ruid. After ruid changes, cached data stays in memory
    // until clearImagesData is called.
    return SettingsDialog.getInstance ().getApplicationSettings ().getRuid () + ".xml";
  }
  
  /**
   * Добавление данных об изображении с оповещением слушателей.
   *
   * @param imageData добавляемые данные об изображении
   */
  public static synchronized void addImageData ( final SingleImageData imageData ) {
    getImagesData ().addImageData ( imageData );
    // Listeners receive the same live instance, not a copy.
    fireDataChanged ( getImagesData () );
  }
  
  /**
   * Добавление информации о нескольких изображениях с оповещением слушателей.
   *
   * @param imagesData список добавляемых данных об изображениях
   */
  public static synchronized void addImagesData ( final List<SingleImageData> imagesData ) {
    getImagesData ().addImagesData ( imagesData );
    fireDataChanged ( getImagesData () );
  }
  
  /**
   * Удаление информации об изображении с оповещением слушателей.
   *
   * @param imageData данные об изображении, которое нужно удалить
   */
  public static synchronized void removeImageData ( final SingleImageData imageData ) {
    getImagesData ().removeImageData ( imageData );
    fireDataChanged ( getImagesData () );
  }
  
  /**
   * Удаление информации о нескольких изображениях с оповещением слушателей.
   *
   * @param imagesData список данных об удаляемых изображениях
   */
  public static synchronized void removeImagesData ( final List<SingleImageData> imagesData ) {
    getImagesData ().removeImagesData ( imagesData );
    fireDataChanged ( getImagesData () );
  }
  
  /**
   * Добавление обозревателя данных об изображениях, который будет получать информацию об изменении
   * данных.
   *
   * @param dataListener получатель информации об актуальных данных
   */
  public static void addDataListener ( final DataListener dataListener ) {
    listeners.add ( dataListener );
  }
  
  /**
   * Удаление обозревателя данных об изображениях.
   *
   * @param dataListener удаляемый получатель информации об актуальных данных
   */
  public static void removeDataListener ( final DataListener dataListener ) {
    listeners.remove ( dataListener );
  }
  
  /**
   * Оповещение о том, что данные с информацией об изображениях изменились.
   *
   * @param newData актуальная информация об изображениях
   */
  private static void fireDataChanged ( final ImagesData newData ) {
    // Listeners run on the caller's thread while the listener list is locked.
    synchronized ( listeners ) {
      for ( final DataListener dataListener : listeners ) {
        dataListener.dataChanged ( newData );
      }
    }
  }
  
}
