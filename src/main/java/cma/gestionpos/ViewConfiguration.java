/*
 * Declares the Spring beans that the desktop screens and the login rely on. One
 * ViewFactoryConfigurer is set to the "fxml" folder. Each ViewFactoryBean method registers one
 * screen, and its bean name goes to setBeanName, which asks the configurer for the view and
 * controller names. The method name is therefore what ties a bean to its screen. The class also
 * turns on @PreAuthorize/@PostAuthorize checks and JPA auditing backed by the auditorAware bean,
 * and it supplies the password encoder.
 */
package cma.gestionpos;

import cma.gestionpos.audit.AuditorAwareImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
@EnableJpaAuditing(auditorAwareRef="auditorAware")
public class ViewConfiguration {

	/**
	 * Autowired into every ViewFactoryBean, which asks it for view and controller names and
	 * whether controllers come from the Spring context.
	 */
	@Bean
	public ViewFactoryConfigurer viewFactoryConfigurer() {

		return new ViewFactoryConfigurerBuilder().setFxmlFolder("fxml").build();
	}

	/**
	 * Built with no location or controller, so the bean name alone decides the view;
	 * GestionPos.start fetches this one by the name gestionPosView.
	 */
	@Bean
	public ViewFactoryBean gestionPosView() {

		return new ViewFactoryBean();

	}
	
	/**
	 * Renaming any of these methods changes the bean name, and with it the view and controller the
	 * factory looks for.
	 */
	@Bean
	public ViewFactoryBean configDBView() {
		
		return new ViewFactoryBean();
		
	}
	
	@Bean
	public ViewFactoryBean archivoFacturaView() {

		// Each factory reports isSingleton true, so a screen is loaded once and every lookup
		// returns the same FxmlView, with the same root node and controller.
		return new ViewFactoryBean();
		
	}
        
        @Bean
	public ViewFactoryBean archivoFacturaFEView() {

		return new ViewFactoryBean();
		
	}
		
		/**
		 * This bean name starts with a capital letter, unlike most here; Spring bean lookups are
		 * case-sensitive, so callers must use it exactly.
		 */
		@Bean
	public ViewFactoryBean CrearCotizacionView() {

		return new ViewFactoryBean();
		
	}
		
		@Bean
	public ViewFactoryBean ListaCotizacionesView() {

		return new ViewFactoryBean();
		
	}
        @Bean
	public ViewFactoryBean NCGenericaFEView() {

		return new ViewFactoryBean();
		
	}
        @Bean
	public ViewFactoryBean POSFEView() {

		return new ViewFactoryBean();
		
	}
        
        @Bean
	public ViewFactoryBean facturaCreditoView() {

		return new ViewFactoryBean();
		
	}
        
	@Bean
	public ViewFactoryBean archivoPeachTreeView() {

		return new ViewFactoryBean();
		
	}

	@Bean
	public ViewFactoryBean archivoNotaCreditoView() {

		return new ViewFactoryBean();
		
	}
        
        @Bean
	public ViewFactoryBean archivoNotaCreditoFEView() {

		return new ViewFactoryBean();
		
	}
	
	@Bean
	public ViewFactoryBean clienteListaView() {

		return new ViewFactoryBean();
		
	}

        @Bean
	public ViewFactoryBean clienteListaFEView() {

		return new ViewFactoryBean();
		
	}
        
	@Bean
	public ViewFactoryBean clienteRegistrarView() {

		return new ViewFactoryBean();
		
	}
	
        @Bean
	public ViewFactoryBean clienteFERegistrarView() {

		return new ViewFactoryBean();
		
	}
        
        @Bean
	public ViewFactoryBean newClientView() {

		return new ViewFactoryBean();
		
	}
        
	@Bean
	public ViewFactoryBean listaFacturasView() {
		
		return new ViewFactoryBean();

	}
	
        @Bean
	public ViewFactoryBean listaFacturasFEView() {
		
		return new ViewFactoryBean();

	}
	
        @Bean
	public ViewFactoryBean listaFacturasFEIFView() {
		
		return new ViewFactoryBean();

	}
        
        @Bean
	public ViewFactoryBean listaNCFEIFView() {
		
		return new ViewFactoryBean();

	}
        
	@Bean
	public ViewFactoryBean listaNotasCreditoView() {
		
		return new ViewFactoryBean();

	}

        @Bean
	public ViewFactoryBean listaNotasCreditoFEView() {
		
		return new ViewFactoryBean();

	}
        
	/**
	 * The factory is not marked for eager initialization, so getObject runs only when this view is
	 * first requested, not at context startup.
	 */
	@Bean
	public ViewFactoryBean inventarioProductoView(){

		return new ViewFactoryBean();
		
	}
	
	@Bean 
	public ViewFactoryBean inventarioCargaView(){

		return new ViewFactoryBean();
		
	}
	
	@Bean
	public ViewFactoryBean inventarioDescargaView(){

		return new ViewFactoryBean();
		
	}
	
	@Bean
	public ViewFactoryBean peachTreeConectarView() {
		
		return new ViewFactoryBean();
		
	}
	
	@Bean
	public ViewFactoryBean inventarioRegistrarView() {
		
		return new ViewFactoryBean();
		
	}
	
	@Bean
	public ViewFactoryBean importarView() {
		
		return new ViewFactoryBean();
		
	}
	
	@Bean
	public ViewFactoryBean documentsView() {
		
		return new ViewFactoryBean();
		
	}
	
        @Bean
	public ViewFactoryBean reportxView() {
		
		return new ViewFactoryBean();
		
	}
	
	@Bean
	public ViewFactoryBean reimpresionView() {
		
		return new ViewFactoryBean();
		
	}
        
        @Bean
	public ViewFactoryBean reimpresionFiscalView() {
		
		return new ViewFactoryBean();
		
	}
        
        
	@Bean
	public ViewFactoryBean usuariosView() {

		return new ViewFactoryBean();
		
	}
	
	@Bean
	public ViewFactoryBean clienteEstadoCuentaView() {

		return new ViewFactoryBean();
		
	}

	@Bean
	public ViewFactoryBean detalleFacturaView() {

		return new ViewFactoryBean();
		
	}
	
	@Bean
	public ViewFactoryBean interfaseFiscalView() {

		return new ViewFactoryBean();
		
	}
	
        @Bean
	public ViewFactoryBean interfaseFiscalFEView() {

		return new ViewFactoryBean();
		
	}
        
	@Bean
	public ViewFactoryBean configInterfaseFiscalView() {

		return new ViewFactoryBean();
		
	}

	@Bean
	public ViewFactoryBean configLogoView() {
		
		return new ViewFactoryBean();
		
	}
	
	@Bean
	public ViewFactoryBean configEstacionView() {
		
		return new ViewFactoryBean();
		
	}
	
	@Bean
	public ViewFactoryBean configSystemView() {
		
		return new ViewFactoryBean();
		
	}
	
	@Bean 
	public AuditorAwareImpl auditorAware() {
		return new AuditorAwareImpl();
	}

	/**
	 * Encodes the users' passwords; the login checks them with the same encoder.
	 */
	@Bean
	public PasswordEncoder passwordEncoder() {
		// BCrypt salts each hash, so encoding the same password twice gives different strings;
		// stored passwords must be checked with matches, not equals.
		return new BCryptPasswordEncoder();
	}
}
