/*
 * Builds the app's whole Compose UI on top of the repository held by the application object. It
 * checks for app updates at first composition and again each time the activity returns to the
 * foreground. It picks light or dark from a locally stored theme mode and keeps the system bar
 * icons in step with it. AppNavigation switches between the login, register and main screens,
 * getting callbacks that change the theme and force an update check. It watches
 * repository.authState, so a logout while on main returns to login with the back stack cleared.
 */
package com.privodor.chatnative

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.privodor.chatnative.data.ChatRepository
import com.privodor.chatnative.ui.AppUpdateDialog
import com.privodor.chatnative.ui.LoginScreen
import com.privodor.chatnative.ui.MainScreen
import com.privodor.chatnative.ui.RegisterScreen
import com.privodor.chatnative.ui.theme.AYWChatNativeTheme
import com.privodor.chatnative.ui.theme.resolveDarkTheme
import com.privodor.chatnative.ui.viewmodel.AppUpdateViewModel
import com.privodor.chatnative.ui.viewmodel.LoginViewModel
import com.privodor.chatnative.ui.viewmodel.RegisterViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast only works if the manifest names AYWApplication as the application class; any
        // other class throws ClassCastException here.
        val app = application as AYWApplication
        val repository = app.repository
        setContent {
            // 获取应用更新 ViewModel，用于在应用启动时检查更新。
            val updater = viewModel<AppUpdateViewModel>()

            // Keyed on the ViewModel, so this runs once per composition of setContent, not on
            // every recomposition.
            LaunchedEffect(updater) {
                updater.check()
            }

            // Re-check for updates whenever the activity comes back to the foreground.
            DisposableEffect(updater) {
                val observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_START) {
                        updater.check()
                    }
                }
                lifecycle.addObserver(observer)
                // Removing the observer when the effect leaves composition stops a disposed
                // composition from still triggering update checks.
                onDispose {
                    lifecycle.removeObserver(observer)
                }
            }

            // The stored mode is read only once, when first remembered; after that, only
            // onThemeChange changes it, and only in this in-memory state.
            var themeMode by remember { mutableIntStateOf(repository.getLocalThemeMode()) }
            // Remembering the lambda hands the same instance down to AppNavigation and MainScreen
            // on every recomposition.
            val onThemeChange: (Int) -> Unit = remember { { mode: Int -> themeMode = mode } }
            val darkTheme = resolveDarkTheme(themeMode, isSystemInDarkTheme())

            // Keep the system bar icons in line with the resolved theme.
            DisposableEffect(darkTheme) {
                val style = if (darkTheme) {
                    SystemBarStyle.dark(Color.TRANSPARENT)
                } else {
                    SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                }
                enableEdgeToEdge(style, style)
                // Nothing needs undoing, because the next run of this effect overwrites the style.
                onDispose { }
            }

            AYWChatNativeTheme(darkTheme) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // The manual check from inside the app calls check with true, unlike the two
                    // automatic checks above.
                    AppNavigation(repository, onThemeChange, { updater.check(true) })
                    AppUpdateDialog(updater)
                }
            }
        }
    }
}

/**
 * Holds the nav graph and the shared state passed between screens: the username just registered
 * and the logout redirect.
 */
@Composable
fun AppNavigation(
    repository: ChatRepository,
    onThemeChange: (Int) -> Unit = {},
    onCheckUpdate: () -> Unit = {}
) {
    val navController = rememberNavController()
    // Fixed for the NavHost's lifetime; later login state changes are handled by the effect below,
    // not by changing the start destination.
    val startDestination = remember {
        if (repository.isLoggedIn) "main" else "login"
    }

    val auth by repository.authState.collectAsState()
    // Carries the new username from register to the login screen; it is reset to null after a
    // successful login.
    var registeredName by remember { mutableStateOf<String?>(null) }

    // 统一的登出监听: authState 变 loggedIn=false 时跳登录页
    LaunchedEffect(auth.loggedIn) {
        // Only redirects from main, so a logged-out state while already on login or register
        // causes no navigation.
        if (!auth.loggedIn && navController.currentDestination?.route == "main") {
            navController.navigate("login") {
                popUpTo(navController.graph.id) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        composable("login") {
            val vm: LoginViewModel = viewModel(
                factory = LoginViewModel.Factory(repository)
            )
            val loginAuth by repository.authState.collectAsState()
            // The expired flag turns into a message on the login screen; a plain logout shows
            // none.
            val errorMessage = if (loginAuth.expired) "登录已过期，请重新登录" else null
            LoginScreen(
                viewModel = vm,
                registeredUsername = registeredName,
                errorMessage = errorMessage,
                onLoginSuccess = {
                    registeredName = null
                    navController.navigate("main") {
                        popUpTo(navController.graph.id) { inclusive = true }
                        launchSingleTop = true
                    }
                },
                onNavigateToRegister = {
                    navController.navigate("register")
                }
            )
        }

        composable("register") {
            val vm: RegisterViewModel = viewModel(
                factory = RegisterViewModel.Factory(repository)
            )
            RegisterScreen(
                viewModel = vm,
                onRegisterSuccess = { name ->
                    registeredName = name
                    if (!navController.popBackStack("login", inclusive = false)) {
                        navController.navigate("login") {
                            popUpTo("register") { inclusive = true }
                        }
                    }
                },
                onBack = { navController.popBackStack() }
            )
        }

        composable("main") {
            MainScreen(
                repository = repository,
                onLogout = { repository.logout() },
                onThemeChange = onThemeChange,
                onCheckUpdate = onCheckUpdate
            )
        }
    }
}
