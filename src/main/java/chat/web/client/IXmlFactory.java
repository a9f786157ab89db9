package chat.web.client;

/**
 * Interfaz para implementar la generacion de XML desde un {@link BeanComunicator}
 */
public interface IXmlFactory {
}
