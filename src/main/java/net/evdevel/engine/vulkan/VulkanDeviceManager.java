/*
 * Tracks whether a Vulkan instance and logical device exist as two flags, with three switches that
 * make initializeVulkan fail in a chosen way. The switches must be set before initializeVulkan is
 * called. A successful call sets both flags and a nonzero swapchain handle. cleanup clears the
 * flags, zeroes the handle and nulls every Vulkan object reference, but leaves the switches as
 * they are.
 */
package net.evdevel.engine.vulkan;

import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkQueue;

/**
 * Simulates Vulkan instance and device management.
 */
public class VulkanDeviceManager {
    private boolean instanceCreated = false;
    private boolean deviceCreated = false;
    private boolean simulateUnsupportedDevice = false;
    private boolean simulateInitFailure = false;
    private boolean simulateMissingExtensions = false;

    /**
     * Returned unchanged by getSelectedDeviceName; nothing in this class assigns it again.
     */
    private String selectedDeviceName = "NVIDIA GeForce RTX 3050";
    
    // Handles for Vulkan objects
    private VkInstance vkInstance;
    private VkPhysicalDevice physicalDevice;
    private VkDevice vkDevice;
    private VkQueue graphicsQueue;
    private VkQueue computeQueue;
    /**
     * Zero means no swapchain; only a successful initializeVulkan makes it nonzero.
     */
    private long swapchainHandle = 0;

    public void setSimulateUnsupportedDevice(boolean simulate) {
        this.simulateUnsupportedDevice = simulate;
    }

    public void setSimulateInitFailure(boolean simulate) {
        this.simulateInitFailure = simulate;
    }

    public void setSimulateMissingExtensions(boolean simulate) {
        this.simulateMissingExtensions = simulate;
    }

    /**
     * Executes Vulkan Instance & Logical Device creation.
     * 
     * @throws RuntimeException if initialization failure is simulated (VK_ERROR_INITIALIZATION_FAILED).
     * @throws IllegalStateException if an unsupported device is simulated.
     * @throws UnsupportedOperationException if missing extensions are simulated.
     */
    public void initializeVulkan() {
        // The checks run in this order, so the first switch that is set decides the exception:
        // with both init failure and missing extensions on, the caller gets the RuntimeException.
        if (simulateInitFailure) {
            throw new RuntimeException("VK_ERROR_INITIALIZATION_FAILED: Failed to create Vulkan instance");
        }
        if (simulateUnsupportedDevice) {
            throw new IllegalStateException("No suitable Vulkan physical device found with VK_KHR_swapchain and compute support");
        }
        if (simulateMissingExtensions) {
            throw new UnsupportedOperationException("Required Vulkan device extension VK_KHR_draw_indirect_count missing");
        }

        // Reached only when no switch is set, and state changes only here, so a failing call
        // leaves the flags and handle as they were before it.
        this.instanceCreated = true;
        this.deviceCreated = true;
        this.swapchainHandle = 1001L; // Mock swapchain handle
    }

    public boolean isInstanceCreated() { return instanceCreated; }
    public boolean isDeviceCreated() { return deviceCreated; }
    public String getSelectedDeviceName() { return selectedDeviceName; }
    public VkInstance getVkInstance() { return vkInstance; }
    public VkPhysicalDevice getPhysicalDevice() { return physicalDevice; }
    public VkDevice getVkDevice() { return vkDevice; }
    public VkQueue getGraphicsQueue() { return graphicsQueue; }
    public VkQueue getComputeQueue() { return computeQueue; }
    public long getSwapchainHandle() { return swapchainHandle; }

    /**
     * The simulate switches survive cleanup, so a later initializeVulkan fails the same way until
     * they are cleared.
     */
    public void cleanup() {
        this.swapchainHandle = 0;
        this.vkDevice = null;
        this.physicalDevice = null;
        this.vkInstance = null;
        this.graphicsQueue = null;
        this.computeQueue = null;
        this.instanceCreated = false;
        this.deviceCreated = false;
    }
}
