/*
 * Declares an empty public class with no fields or methods.
 */
package br.com.meldaria.jape.ejbcontainer;

public class EntityManager {
}
