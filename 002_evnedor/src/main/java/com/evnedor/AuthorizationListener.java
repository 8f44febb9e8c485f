package com.evnedor;

/**
 * Выход/вход пользователя.
 */

public interface AuthorizationListener
{
	/**
	 * Пользователь авторизовался
	 */
	void authorized ();

	/**
	 * Пользователь вышел
	 */
	void loggedOut ();
}
