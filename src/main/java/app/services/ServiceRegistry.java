package app.services;

import java.util.List;

/** Hands out the registered services of a kind. */
public interface ServiceRegistry {
    /** Every registered service that is a {@code type}, in registration order. */
    <T> List<T> getAllServices(Class<T> type);
}
