package com.privodor.chatnative

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.privodor.chatnative.data.ChatRepository
import com.privodor.chatnative.ui.LoginScreen
import com.privodor.chatnative.ui.MainScreen
import com.privodor.chatnative.ui.RegisterScreen
import com.privodor.chatnative.ui.viewmodel.LoginViewModel
import com.privodor.chatnative.ui.viewmodel.RegisterViewModel

@Composable
fun AppNavigation(
    repository: ChatRepository,
    onThemeChange: (Int) -> Unit = {},
    onCheckUpdate: () -> Unit = {}
) {
    val navController = rememberNavController()
    // Read once per composition lifetime, so later auth changes move screens only through the
    // effect and callbacks.
    val startDestination = remember {
        if (repository.isLoggedIn()) "main" else "login"
    }

    val auth by repository.authState.collectAsState()
    // Held above NavHost so the name from register reaches the login screen; cleared after a
    // successful login.
    var registeredName by remember { mutableStateOf<String?>(null) }

    // 统一的登出监听: authState 变 loggedIn=false 时跳登录页
    LaunchedEffect(auth.loggedIn) {
        // The route check skips navigation when a logout or expiry is seen while already on login
        // or register.
        if (!auth.loggedIn && navController.currentDestination?.route == "main") {
            navController.navigate("login") {
                // Clearing the whole graph stops Back from returning to a stale screen.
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
