package com.evnedor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Журнал действий приложения в стандартный вывод.
 */
public class LoggingUtils {

    public static void message(String message) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + message);
    }
}
