/*
 * JPA entity for a login account, with a unique name and an eagerly loaded set of roles kept in a
 * join table.
 */
package cma.gestionpos.model;

import java.time.LocalDate;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

import lombok.Data;

@Entity
@Data
public class Usuario {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(unique = true)
    private String nombre;
    private String contrasena;
    private String correo;
    private LocalDate fecha;
    /**
     * activo is a Boolean object, so an account stored without it loads as null rather than false.
     */
    private Boolean activo;
    /**
     * Read at login, outside any transaction, so they load with the user.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    private Set<Rol> roles;
}
