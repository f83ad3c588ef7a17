/*
 * Supplies Spring Data auditing with the name of the current Authentication, read from the
 * security context.
 */
package cma.gestionpos.audit;

import java.util.Optional;

import org.springframework.data.domain.AuditorAware;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The auditor is the user logged in through GestionPosAuthenticationManager.
 */
public class AuditorAwareImpl implements AuditorAware<String> {

    @Override
    public Optional<String> getCurrentAuditor() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // The Optional is empty when nobody is logged in, so the created-by and modified-by
        // columns are left unset.
        return Optional.ofNullable(auth).map(Authentication::getName);
    }
}
