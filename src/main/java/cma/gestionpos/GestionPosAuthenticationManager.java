/*
 * Checks a user name and password against the stored users and keeps the result in Spring
 * Security's context. authenticate looks the user up and rejects unknown, inactive and role-less
 * accounts before any password check. It then compares the password with the PasswordEncoder and,
 * on success, stores a token carrying one authority per role name. userInfo reads that stored
 * token back, and LogOut clears it.
 */
package cma.gestionpos;

import cma.gestionpos.model.Usuario;
import cma.gestionpos.repository.UsuarioRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Capa de seguridad para autenticar usuarios.
 */

@Service
public class GestionPosAuthenticationManager implements AuthenticationManager {

	private final UsuarioRepository users;
	private final PasswordEncoder encoder;
	
	@Autowired
	public GestionPosAuthenticationManager(UsuarioRepository users, PasswordEncoder encoder) {
		this.users = users;
		this.encoder = encoder;
	}
	
	@Override
	public Authentication authenticate(Authentication auth) throws AuthenticationException {
		
		String username = auth.getName();
		// The cast expects String credentials, which the two-argument overload below supplies.
		String password = (String)auth.getCredentials();
		Usuario user = users.findByNombre(username);
		
		// The checks run in this order, so a deactivated account is reported as such even when its
		// password is also wrong.
		if (user == null) {
			throw new UsernameNotFoundException("No existe el usuario: " + username);
		}
		else if (!user.getActivo()) {
			throw new AccountExpiredException("La cuenta ha sido desactivada.");
		}
		else if (user.getRoles().isEmpty()) {
			throw new BadCredentialsException("El usuario, " + username + ", no tiene permisos.");
		}

		// Role names become authority strings unchanged: a role named ADMIN is granted as "ADMIN",
		// with no prefix added.
		List<GrantedAuthority> authorities = new ArrayList<>();
		user.getRoles().stream()
		.forEach(rol -> authorities.add(new SimpleGrantedAuthority(rol.getNombre())));
		
		// With the BCrypt encoder from ViewConfiguration, matches re-hashes the raw password using
		// the salt held in the stored hash. Plain string equality would never match.
		if (encoder.matches(password, user.getContrasena())) {
			
			// The three-argument constructor marks the token authenticated. It keeps the raw
			// password as credentials, and userInfo(name, pass) compares against that value.
			UsernamePasswordAuthenticationToken userAuth = new UsernamePasswordAuthenticationToken(username, password, authorities);
			// The default holder strategy is per thread, so userInfo and LogOut see this login
			// only on the same thread.
			SecurityContextHolder.getContext().setAuthentication(userAuth);
			return userAuth;
		}
		else {
			throw new BadCredentialsException("Contraseña incorrecta.");
		}


	}
	
	public Authentication authenticate(String username, String password) throws AuthenticationException {
		
		// This two-argument token is unauthenticated until authenticate returns the full one.
		return authenticate(new UsernamePasswordAuthenticationToken(username, password));
	}
	
	/**
	 * The user logged in by authenticate, fetched again from the repository by name; null when
	 * nobody is logged in.
	 */
	public Usuario userInfo() {
		if (SecurityContextHolder.getContext().getAuthentication() != null
				&& SecurityContextHolder.getContext().getAuthentication().isAuthenticated()) {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			return users.findByNombre(auth.getName());
		}
		return null;
	}
	
	/**
	 * Returns the user only if the name exists in the repository and pass equals, as plain text,
	 * the password held in the current token rather than the stored hash; otherwise it returns
	 * null.
	 */
	public Usuario userInfo(String name, String pass) {
		if (SecurityContextHolder.getContext().getAuthentication().isAuthenticated()) {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			Usuario user = users.findByNombre(name);
			if(user==null) {
				return null;
			}else{
				if(user.getNombre().equals(name) && auth.getCredentials().toString().equals(pass)) {
					return user;
				}else {
					return null;
				}
			}
		}
		return null;
	}
	
	/**
	 * Afterwards userInfo() returns null, because no authentication is stored.
	 */
	public void LogOut() {
		SecurityContextHolder.clearContext();
	}

}
