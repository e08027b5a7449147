package com.drabevik.monitor;

import android.app.Activity;
import android.app.NotificationManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Ventana de Lestard: una esfera viva que refleja el estado de la conversación, la respuesta y, si hay un correo pendiente, los botones para confirmarlo. */
public class AsistenteActivity extends Activity implements AsistenteCore.Host {

  private OrbView orb;
  private TextView estado;
  private TextView dicho;     // lo que has dicho (se mantiene oculto)
  private TextView respuesta; // la respuesta y, en modo correo, el borrador a confirmar
  private LinearLayout filaConf; // los dos botones que aparecen cuando se prepara un correo
  private boolean confirmando;
  private int estadoActual; // el último estado recibido del core

  private AsistenteCore core;

  /**
   * Rounds to the nearest pixel. For example, dp(5) at density 3.5 is 17.5 and becomes 18.
   */
  int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Con permiso de superposición y sin pedir la ventana directa, la conversación la abre
    // WakeService y esta ventana no hace falta.
    if (!getIntent().getBooleanExtra("directa", false) && Settings.canDrawOverlays(this)) {
      // This is the same notification id that is cancelled further down on the normal path.
      try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(WakeService.ID_LLAMA); } catch (Exception e) {}
      try { WakeService.conversar(this); } catch (Exception e) {}
      finish();
      return;
    }
    try { // por encima del candado, encendiendo la pantalla si hace falta
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); }
      else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    } catch (Exception e) {}
    // Se retira la notificación de Lestard al entrar.
    try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(WakeService.ID_LLAMA); } catch (Exception e) {}
    WakeService.pausar(90000L);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    FrameLayout raiz = new FrameLayout(this);
    // Velo translúcido sobre lo que hay detrás.
    raiz.setBackgroundColor(0x66030712);
    // Respeta las barras del sistema.
    raiz.setFitsSystemWindows(true);
    // A tap on the translucent veil closes the conversation.
    raiz.setOnClickListener(v -> { if (core != null) core.cerrar(); }); // tocar fuera, cerrar

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(dp(8), dp(8), dp(8), dp(8));
    // Centrados los bloques: la esfera, el estado y la charla.
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    // This empty listener consumes taps inside the column so they never reach the veil's close
    // handler.
    col.setOnClickListener(v -> { }); // dentro no se cierra

    int ancho = getResources().getDisplayMetrics().widthPixels;
    int alto = getResources().getDisplayMetrics().heightPixels;
    // The card is at most 340 dp wide with 12 dp of margin per side. At 1080 px wide and density
    // 3: min(1008, 1020) = 1008 px.
    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
      Math.min(ancho - dp(24), dp(340)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

    orb = new OrbView(this);
    orb.setOnClickListener(v -> { if (core != null) core.hablarAhora(); });

    estado = new TextView(this);
    estado.setTextColor(0xFFC4B5FD);
    estado.setTextSize(12);
    estado.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
    estado.setLetterSpacing(0.15f);
    estado.setGravity(Gravity.CENTER);
    estado.setShadowLayer(8f, 0, 0, 0xFF000000);

    // La frase en vivo: oculta.
    dicho = new TextView(this);
    dicho.setVisibility(View.GONE);

    // La charla: letra clara y sin caja. Crece hasta el 26 % del alto de pantalla y, si quiere
    // más, se desliza dentro.
    respuesta = new TextView(this);
    respuesta.setTextColor(0xFFFFFFFF);
    respuesta.setTextSize(16);
    respuesta.setGravity(Gravity.CENTER);
    respuesta.setShadowLayer(10f, 0, 0, 0xFF000000);
    respuesta.setPadding(dp(10), dp(6), dp(10), dp(6));
    respuesta.setVisibility(View.GONE);
    // AT_MOST keeps short replies short. With 2400 px of screen height, the reply area stops at
    // 624 px and scrolls beyond that.
    ScrollView scroll = new ScrollView(this) {
      @Override protected void onMeasure(int ws, int hs) {
        // Se mide contra el alto real de la pantalla.
        super.onMeasure(ws, MeasureSpec.makeMeasureSpec(
          (int) (getResources().getDisplayMetrics().heightPixels * 0.26f), MeasureSpec.AT_MOST));
      }
    };
    scroll.addView(respuesta);

    // Modo correo: el envío se confirma aquí y nunca a ciegas.
    filaConf = new LinearLayout(this);
    filaConf.setOrientation(LinearLayout.HORIZONTAL);
    filaConf.setGravity(Gravity.CENTER);
    filaConf.setVisibility(View.GONE);

    Button enviar = new Button(this);
    enviar.setText("Enviar correo");
    enviar.setAllCaps(false);
    enviar.setOnClickListener(v -> core.enviarPend());
    Button cancelar = new Button(this);
    cancelar.setText("Cancelar");
    cancelar.setAllCaps(false);
    cancelar.setOnClickListener(v -> core.cancelarPend());
    filaConf.addView(enviar);
    filaConf.addView(cancelar);

    // CERRAR: ✕ claro y con sombra para que no se hunda en el fondo; lo bastante grande para
    // acertar a la primera.
    TextView cerrar = new TextView(this);
    cerrar.setText("✕  Cerrar");
    cerrar.setTextColor(0xCCDDD6FE);
    cerrar.setTextSize(12);
    cerrar.setGravity(Gravity.CENTER);
    cerrar.setMinHeight(dp(48));
    cerrar.setMinWidth(dp(96));
    // Padding asimétrico: más aire por encima que por debajo.
    cerrar.setPadding(dp(14), dp(10), dp(14), dp(6));
    cerrar.setShadowLayer(8f, 0, 0, 0xFF000000);
    cerrar.setContentDescription("Cerrar Lestard");
    cerrar.setOnClickListener(v -> { if (core != null) core.cerrar(); });

    // La barra de controles, con el botón de cerrar dentro.
    LinearLayout barra = ControlesLestard.barra(this, cerrar);

    // La esfera cede si falta sitio a lo ancho o a lo alto.
    int winOrb = Math.min(Math.min(dp(220), ancho - dp(56)), (int) (alto * 0.30f));
    col.addView(orb, new LinearLayout.LayoutParams(winOrb, winOrb));
    col.addView(estado);
    col.addView(dicho);
    col.addView(scroll, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    col.addView(filaConf);
    col.addView(barra);

    raiz.addView(col, p);
    setContentView(raiz);

    core = new AsistenteCore(this, this);
    estado(AsistenteCore.IDLE, "Preparando\u2026");
    // El core arranca solo cuando la ventana ya se ha dibujado por primera vez.
    PrimerDibujo.despues(raiz, () -> {
      // The window may be closed before its first frame, and then the core is never started.
      if (isFinishing() || isDestroyed()) return;
      RegistroInicio.etapa(this, "Esfera visible");
      core.iniciar();
    });
  }

  /* ===== Host: del corazón a esta ventana ===== */

  @Override public void estado(int estado, String texto) {
    // The views only exist on the full onCreate path, so calls that arrive without them are
    // dropped.
    if (orb == null) return;
    estadoActual = estado;
    orb.setEstado(estado);
    this.estado.setText(texto);
    // Fuera del estado de error y sin correo pendiente, la charla se oculta.
    if (estado != AsistenteCore.ERROR && !confirmando) respuesta.setVisibility(View.GONE);
  }

  @Override public void dicho(String frase) {
    if (dicho == null) return;
    dicho.setText(""); // la transcripción en vivo no se muestra
    dicho.setVisibility(View.GONE);
  }

  @Override public void respuesta(String frase) {
    if (respuesta == null) return;
    // Solo se muestra en modo correo o en el estado de error.
    boolean en = confirmando || estadoActual == AsistenteCore.ERROR;
    respuesta.setText(en ? frase : "");
    respuesta.setVisibility(en ? View.VISIBLE : View.GONE);
  }

  @Override public void nivel(float escala) { if (orb != null) orb.setNivel(escala); }

  @Override public void borrador(JSONObject pend) {
    // The flag is set before respuesta() so the draft shows whatever the current state is.
    confirmando = pend != null;
    if (filaConf != null) filaConf.setVisibility(pend != null ? View.VISIBLE : View.GONE);
    respuesta(pend != null
      ? "Para: " + pend.optString("para") + "\n" + pend.optString("asunto") + "\n" + pend.optString("texto")
      : "");
  }

  @Override public void cerrar() { finish(); }

  @Override protected void onDestroy() {
    // Stops the core however the window goes away, including closes started by the system.
    if (core != null) core.cerrar();
    super.onDestroy();
  }
}
